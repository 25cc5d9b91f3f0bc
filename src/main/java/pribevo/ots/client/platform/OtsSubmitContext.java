package pribevo.ots.client.platform;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;

/**
 * Per-frame context for the submit-node collection hook.
 */
public record OtsSubmitContext(
    PoseStack poseStack,
    SubmitNodeCollector submitNodeCollector,
    CameraRenderState cameraRenderState
) {
}
