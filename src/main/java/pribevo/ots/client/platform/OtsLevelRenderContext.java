package pribevo.ots.client.platform;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.state.level.CameraRenderState;

/**
 * Per-frame context for the after-translucent render hook.
 */
public record OtsLevelRenderContext(PoseStack poseStack, CameraRenderState cameraRenderState) {
}
