package pribevo.ots.client.render.mesh;

import java.util.List;

import pribevo.ots.core.mesh.MeshBounds;

/**
 * Off-thread product of a mesh ghost build: the triangles the masks keep, grouped by texture,
 * and their source-local bounds.
 */
public record MeshGhostData(MeshBounds bounds, List<Batch> batches) {
    /** Texture index of the batch holding the coloured primitives, drawn with the white texture. */
    public static final int NO_TEXTURE = -1;

    /**
     * Triangles sharing one texture, three vertices each. Per vertex, {@code vertices} holds
     * x, y, z, u, v, nx, ny, nz and {@code colours} a packed sRGB colour.
     */
    public record Batch(int textureIndex, float[] vertices, int[] colours) {
        /**
         * Vertex i starts at vertices[i * 8] and owns colours[i], so vertices.length is 8 *
         * colours.length.
         */
        public static final int STRIDE = 8;
    }
}
