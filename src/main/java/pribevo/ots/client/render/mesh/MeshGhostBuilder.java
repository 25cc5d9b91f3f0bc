package pribevo.ots.client.render.mesh;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.List;

import pribevo.ots.core.common.ColorRgb;
import pribevo.ots.core.mask.SourceMask;
import pribevo.ots.core.mask.SourceMasks;
import pribevo.ots.core.mesh.ColouredPrimitive;
import pribevo.ots.core.mesh.MeshBounds;
import pribevo.ots.core.mesh.OtsMesh;
import pribevo.ots.core.mesh.TexturedPrimitive;

import org.joml.Vector3f;

/**
 * Builds the mesh ghost from an imported model: its triangles in source coordinates, with the
 * ones the masks exclude left out. Runs off-thread and never touches the scene object.
 */
public final class MeshGhostBuilder {
    /**
     * Packed RGB with no alpha. The renderer adds alpha when it draws.
     */
    private static final int WHITE = 0xFFFFFF;

    private MeshGhostBuilder() {
    }

    public static MeshGhostData build(final OtsMesh mesh, final List<SourceMask> masks) {
        // With no active mask, the per-triangle test is skipped entirely.
        final boolean masked = SourceMasks.isActive(masks);
        // Insertion order keeps the draw order stable: coloured triangles first, then textures in
        // the order they are first used.
        final Int2ObjectLinkedOpenHashMap<BatchBuilder> batches = new Int2ObjectLinkedOpenHashMap<>();
        final Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
        final Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);

        for (final ColouredPrimitive primitive : mesh.colouredPrimitives()) {
            final float[] positions = primitive.positions();
            final int[] indices = primitive.indices();
            // Only whole triangles are read; 7 indices give two triangles, and the last index is
            // ignored.
            for (int tri = 0; tri + 2 < indices.length; tri += 3) {
                // Masks are tested on the untransformed source positions, as the voxeliser does,
                // so the ghost shows what the voxels will cover.
                if (masked && !SourceMasks.includesTriangle(masks, positions, indices[tri], indices[tri + 1], indices[tri + 2])) {
                    continue;
                }
                // Every coloured primitive shares the single NO_TEXTURE batch. It is created at
                // the first kept triangle, so with all of them masked out it does not exist.
                final BatchBuilder batch = batches.computeIfAbsent(MeshGhostData.NO_TEXTURE, k -> new BatchBuilder());
                final Vector3f normal = faceNormal(positions, indices[tri], indices[tri + 1], indices[tri + 2]);
                for (int corner = 0; corner < 3; corner++) {
                    final int i = indices[tri + corner];
                    // Per-vertex colours are three floats in 0..1 per vertex, addressed by the
                    // vertex index.
                    final int colour = primitive.isSolid()
                        ? primitive.solidColour()
                        : ColorRgb.packFloat01(primitive.colours()[i * 3], primitive.colours()[i * 3 + 1], primitive.colours()[i * 3 + 2]);
                    // Corners are written out in full, so shared vertices repeat and a batch needs
                    // no index list. Any UV samples the same white texture, so the texel centre is
                    // used.
                    batch.add(positions, i, 0.5F, 0.5F, normal, colour, min, max);
                }
            }
        }

        for (final TexturedPrimitive primitive : mesh.texturedPrimitives()) {
            final float[] positions = primitive.positions();
            final float[] texcoords = primitive.texcoords();
            final int[] indices = primitive.indices();
            for (int tri = 0; tri + 2 < indices.length; tri += 3) {
                if (masked && !SourceMasks.includesTriangle(masks, positions, indices[tri], indices[tri + 1], indices[tri + 2])) {
                    continue;
                }
                // Triangles of different primitives that share a texture index land in one batch.
                final BatchBuilder batch = batches.computeIfAbsent(primitive.textureIndex(), k -> new BatchBuilder());
                final Vector3f normal = faceNormal(positions, indices[tri], indices[tri + 1], indices[tri + 2]);
                for (int corner = 0; corner < 3; corner++) {
                    final int i = indices[tri + corner];
                    // Textured vertices are white, so the texture shows unchanged.
                    batch.add(positions, i, texcoords[i * 2], texcoords[i * 2 + 1], normal, WHITE, min, max);
                }
            }
        }

        final List<MeshGhostData.Batch> built = new ArrayList<>(batches.size());
        // Iterates in insertion order, which becomes the draw order.
        for (final var entry : batches.int2ObjectEntrySet()) {
            built.add(new MeshGhostData.Batch(entry.getIntKey(),
                entry.getValue().vertices.toFloatArray(), entry.getValue().colours.toIntArray()));
        }
        // With every triangle masked out the bounds are a zero box at the origin, like MeshBounds
        // of an empty model.
        final MeshBounds bounds = min.x > max.x
            ? new MeshBounds(new Vector3f(), new Vector3f())
            : new MeshBounds(min, max);
        return new MeshGhostData(bounds, built);
    }

    /**
     * Unit normal of the triangle by the right-hand rule; a degenerate triangle gets straight up
     * so its lighting stays defined.
     */
    private static Vector3f faceNormal(final float[] positions, final int i0, final int i1, final int i2) {
        // Example: p0 (0,0,0), p1 (1,0,0), p2 (0,1,0) give e1 × e2 = (0,0,1).
        final Vector3f p0 = new Vector3f(positions[i0 * 3], positions[i0 * 3 + 1], positions[i0 * 3 + 2]);
        final Vector3f e1 = new Vector3f(positions[i1 * 3], positions[i1 * 3 + 1], positions[i1 * 3 + 2]).sub(p0);
        final Vector3f e2 = new Vector3f(positions[i2 * 3], positions[i2 * 3 + 1], positions[i2 * 3 + 2]).sub(p0);
        final Vector3f normal = e1.cross(e2);
        final float length = normal.length();
        // A NaN length fails the > 0 test. isFinite catches a cross product that overflowed to
        // infinity.
        return length > 0.0F && Float.isFinite(length) ? normal.div(length) : new Vector3f(0.0F, 1.0F, 0.0F);
    }

    /** Growing vertex lists of one batch. */
    private static final class BatchBuilder {
        private final FloatArrayList vertices = new FloatArrayList();
        private final IntArrayList colours = new IntArrayList();

        void add(
            final float[] positions, final int i, final float u, final float v,
            final Vector3f normal, final int colour, final Vector3f min, final Vector3f max
        ) {
            // Eight floats per vertex in the order of MeshGhostData.Batch.STRIDE: position, UV,
            // normal.
            final float x = positions[i * 3];
            final float y = positions[i * 3 + 1];
            final float z = positions[i * 3 + 2];
            vertices.add(x);
            vertices.add(y);
            vertices.add(z);
            vertices.add(u);
            vertices.add(v);
            vertices.add(normal.x);
            vertices.add(normal.y);
            vertices.add(normal.z);
            colours.add(colour);
            // Bounds grow only from written vertices, so masked-out triangles never widen them.
            min.set(Math.min(min.x, x), Math.min(min.y, y), Math.min(min.z, z));
            max.set(Math.max(max.x, x), Math.max(max.y, y), Math.max(max.z, z));
        }
    }
}
