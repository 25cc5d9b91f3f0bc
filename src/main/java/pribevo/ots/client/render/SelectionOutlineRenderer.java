/*
 * Submits two line-drawn boxes for the selected object: a white box over its world bounds and a
 * small yellow box centred on its world origin. The pose stack is shifted by the negative camera
 * position so world coordinates can be given directly, and it is popped before returning.
 */
package pribevo.ots.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Draws the selection box and origin marker for the selected object. */
public final class SelectionOutlineRenderer {
    private static final float LINE_WIDTH = 2.0F;
    /** Half-extent of the world-origin indicator box, in blocks. */
    private static final double ORIGIN_BOX_RADIUS = 0.075;

    private SelectionOutlineRenderer() {
    }

    public static void render(
        final AABB worldBounds,
        final Vec3 worldOrigin,
        final PoseStack poseStack,
        final SubmitNodeCollector collector,
        final Vec3 cameraPos
    ) {
        // With a radius of 0.075, the origin box is 0.15 blocks on each side, centred on
        // worldOrigin.
        final AABB originBox = new AABB(
            worldOrigin.x() - ORIGIN_BOX_RADIUS, worldOrigin.y() - ORIGIN_BOX_RADIUS, worldOrigin.z() - ORIGIN_BOX_RADIUS,
            worldOrigin.x() + ORIGIN_BOX_RADIUS, worldOrigin.y() + ORIGIN_BOX_RADIUS, worldOrigin.z() + ORIGIN_BOX_RADIUS);
        poseStack.pushPose();
        // Subtracting the camera position makes the boxes camera-relative. The popPose below
        // undoes this, so the caller's stack is unchanged.
        poseStack.translate(-cameraPos.x(), -cameraPos.y(), -cameraPos.z());
        collector.submitCustomGeometry(poseStack, RenderTypes.lines(), (pose, consumer) -> {
            final Matrix4f matrix = pose.pose();
            WireframeBox.draw(consumer, matrix, worldBounds, 255, 255, 255, 255, LINE_WIDTH);
            // Colour (255, 220, 0, 255) makes the origin marker opaque yellow. It is drawn after
            // the white bounds box with the same line width.
            WireframeBox.draw(consumer, matrix, originBox, 255, 220, 0, 255, LINE_WIDTH);
        });
        poseStack.popPose();
    }
}
