/*
 * Captures the arguments of one ghost draw so it can run later. Each record forwards its stored
 * fields unchanged to a GhostSectionRenderer method when draw is called. The interface is sealed
 * to these two records, so a switch over it can cover both.
 */
package pribevo.ots.client.render;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4fc;
import org.joml.Quaternionfc;
import org.joml.Vector3d;
import org.joml.Vector3fc;

/**
 * One recorded ghost draw, replayed later through {@link #draw()}.
 */
public sealed interface PendingGhostDraw permits PendingGhostDraw.Sections, PendingGhostDraw.Splats {
    void draw();

    /**
     * Carries a depth pipeline, a colour pipeline and an alpha, all passed straight through to
     * GhostSectionRenderer.render along with the placement and culling data.
     */
    record Sections(
        GhostSectionBuffer buffer,
        RenderPipeline depthPipeline,
        RenderPipeline colorPipeline,
        float alpha,
        Vector3d objectPosition,
        Matrix4fc pose,
        Vec3 cameraPos,
        Frustum frustum
    ) implements PendingGhostDraw {
        @Override
        public void draw() {
            GhostSectionRenderer.render(
                buffer, depthPipeline, colorPipeline, alpha, objectPosition, pose, cameraPos, frustum);
        }
    }

    /** Splat draw; takes no pipeline pair. */
    record Splats(
        GhostSectionBuffer buffer,
        Vector3d objectPosition,
        Quaternionfc objectRotation,
        Vector3fc localOrigin,
        Matrix4fc pose,
        Vec3 cameraPos,
        Frustum frustum
    ) implements PendingGhostDraw {
        /**
         * In place of Sections' pipelines and alpha, it passes the object rotation and local
         * origin to renderSplats.
         */
        @Override
        public void draw() {
            GhostSectionRenderer.renderSplats(
                buffer, objectPosition, objectRotation, localOrigin, pose, cameraPos, frustum);
        }
    }
}
