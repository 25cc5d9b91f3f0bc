// Stand-in for Minecraft's debug gizmo primitives: the groups and triangle fans a submission carries.
package net.minecraft.client.renderer.gizmos;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class DrawableGizmoPrimitives {
    private DrawableGizmoPrimitives() {
    }

    /** A set of primitives submitted together; only the triangle fans are used. */
    public record Group(boolean onTop, List<?> points, List<?> lines, List<TriangleFan> triangleFans, List<?> quads,
            List<?> texts) {
    }

    /** A filled fan of points in one ARGB colour. */
    public record TriangleFan(Vec3[] points, int color) {
    }
}
