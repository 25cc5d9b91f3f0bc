package pribevo.ots.client.pick;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Optional;

import pribevo.ots.client.platform.ClientPlatform;
import pribevo.ots.client.platform.OtsSubmitContext;
import pribevo.ots.client.render.WireframeBox;
import pribevo.ots.core.common.VoxelKey;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Draws an outline around the ghost block the player is currently aiming at, once per frame
 * through the platform submit hook.
 */
public final class GhostBlockOutlineRenderer {
    private GhostBlockOutlineRenderer() {
    }

    private static final int RED = 90;
    private static final int GREEN = 255;
    private static final int BLUE = 120;
    private static final int ALPHA = 220;
    private static final float LINE_WIDTH = 2.0F;
    private static final double INFLATE = 0.002;

    public static void init() {
        ClientPlatform.get().onCollectSubmits(GhostBlockOutlineRenderer::render);
    }

    private static void render(OtsSubmitContext context) {
        // No outline while the HUD is hidden, matching how the vanilla block outline behaves.
        if (Minecraft.getInstance().gui.hud.isHidden()) {
            return;
        }

        Optional<GhostBlockHit> hit = GhostBlockTarget.current();
        if (hit.isEmpty()) {
            return;
        }

        Vec3 cameraPos = context.cameraRenderState().pos;
        PoseStack poseStack = context.poseStack();
        AABB bounds = worldBounds(hit.get());

        SubmitNodeCollector collector = context.submitNodeCollector();
        poseStack.pushPose();
        // The box is in world coordinates, so moving the pose by minus the camera position puts
        // the lines in camera-relative space. The push and pop keep that shift out of later
        // submits.
        poseStack.translate(-cameraPos.x(), -cameraPos.y(), -cameraPos.z());
        collector.submitCustomGeometry(
                poseStack,
                RenderTypes.lines(),
                (pose, consumer) -> WireframeBox.draw(consumer, pose.pose(), bounds, RED, GREEN, BLUE, ALPHA, LINE_WIDTH)
        );
        poseStack.popPose();
    }

    /**
     * Turns the hit's grid cell into a world box. The cell at grid (2, 0, -1) with offset (10.5,
     * 64, 0) becomes the box from (12.5, 64, -1) to (13.5, 65, 0), grown by INFLATE on each side.
     */
    private static AABB worldBounds(GhostBlockHit hit) {
        Vector3d offset = hit.object().blockRenderOffset();
        int x = VoxelKey.unpackX(hit.gridKey());
        int y = VoxelKey.unpackY(hit.gridKey());
        int z = VoxelKey.unpackZ(hit.gridKey());
        // Slightly enlarged so the outline is not hidden by the ghost block faces
        return new AABB(x, y, z, x + 1.0, y + 1.0, z + 1.0)
                .move(offset.x, offset.y, offset.z)
                .inflate(INFLATE);
    }
}
