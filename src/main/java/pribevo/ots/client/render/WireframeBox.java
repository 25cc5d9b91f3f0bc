package pribevo.ots.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

/** Writes the twelve edges of a box as line vertices, for a lines render type. */
public final class WireframeBox {
    /**
     * Corner indices of each edge's two ends. Corner bit 0 picks max x, bit 1 max y and bit 2 max
     * z, so corner 0 is the min corner and corner 7 the max corner.
     */
    private static final int[][] EDGES = {
        {0, 1}, {2, 3}, {4, 5}, {6, 7},
        {0, 2}, {1, 3}, {4, 6}, {5, 7},
        {0, 4}, {1, 5}, {2, 6}, {3, 7},
    };

    private WireframeBox() {
    }

    public static void draw(
        final VertexConsumer consumer, final Matrix4f pose, final AABB box,
        final int r, final int g, final int b, final int a, final float lineWidth
    ) {
        // Two vertices per edge, 24 per box. The rows run along x, then y, then z, each row
        // differing in one corner bit.
        for (final int[] edge : EDGES) {
            // For example, corner 6 has bits 1 and 2 set: (minX, maxY, maxZ).
            final float x0 = (float) ((edge[0] & 1) == 0 ? box.minX : box.maxX);
            final float y0 = (float) ((edge[0] & 2) == 0 ? box.minY : box.maxY);
            final float z0 = (float) ((edge[0] & 4) == 0 ? box.minZ : box.maxZ);
            final float x1 = (float) ((edge[1] & 1) == 0 ? box.minX : box.maxX);
            final float y1 = (float) ((edge[1] & 2) == 0 ? box.minY : box.maxY);
            final float z1 = (float) ((edge[1] & 4) == 0 ? box.minZ : box.maxZ);
            // Line vertices carry the edge direction as their normal; the two ends differ in one
            // corner bit, so the direction is that single axis.
            final float nx = Math.signum(x1 - x0);
            final float ny = Math.signum(y1 - y0);
            final float nz = Math.signum(z1 - z0);
            // The normal points from the first end to the second. Along an axis where the box has
            // zero size, it is (0, 0, 0).
            consumer.addVertex(pose, x0, y0, z0).setColor(r, g, b, a).setNormal(nx, ny, nz).setLineWidth(lineWidth);
            consumer.addVertex(pose, x1, y1, z1).setColor(r, g, b, a).setNormal(nx, ny, nz).setLineWidth(lineWidth);
        }
    }
}
