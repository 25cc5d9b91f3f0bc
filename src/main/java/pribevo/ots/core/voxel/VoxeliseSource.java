package pribevo.ots.core.voxel;

import java.util.ArrayList;
import java.util.List;

import pribevo.ots.core.common.OtsTransform;
import pribevo.ots.core.mesh.ColouredPrimitive;
import pribevo.ots.core.mesh.MeshTexture;
import pribevo.ots.core.mesh.OtsMesh;
import pribevo.ots.core.mesh.TextureSat;
import pribevo.ots.core.mesh.TexturedPrimitive;

import org.joml.Vector3f;

/**
 * A mesh made ready for {@link Voxeliser}: every vertex transformed once, and a summed-area table per texture when
 * area sampling is on. Read-only after {@link #prepare}, so chunks can share it across threads.
 */
final class VoxeliseSource {

    /** A range of triangles {@code [fromTriangle, toTriangle)} of one coloured or textured primitive. */
    record Chunk(boolean textured, int primitive, int fromTriangle, int toTriangle) {
    }

    /**
     * Kept for each primitive's indices, the textures and the primitive lists; vertex positions
     * come only from the transformed arrays below.
     */
    private final OtsMesh mesh;
    /**
     * Indexed like mesh.colouredPrimitives(); each entry holds one transformed vertex per three
     * floats of that primitive's positions.
     */
    private final Vector3f[][] colouredPositions;
    private final Vector3f[][] texturedPositions;
    /**
     * One slot per mesh texture; every slot stays null when area sampling is off.
     */
    private final TextureSat[] sats;

    private VoxeliseSource(final OtsMesh mesh, final Vector3f[][] colouredPositions,
            final Vector3f[][] texturedPositions, final TextureSat[] sats) {
        this.mesh = mesh;
        this.colouredPositions = colouredPositions;
        this.texturedPositions = texturedPositions;
        this.sats = sats;
    }

    /**
     * Each vertex is transformed here once, and every chunk of a primitive reads the same
     * transformed array.
     */
    static VoxeliseSource prepare(final OtsMesh mesh, final OtsTransform transform, final VoxeliseSettings settings) {
        final Vector3f[][] coloured = new Vector3f[mesh.colouredPrimitives().size()][];
        for (int i = 0; i < coloured.length; i++) {
            coloured[i] = transformed(mesh.colouredPrimitives().get(i).positions(), transform);
        }
        final Vector3f[][] textured = new Vector3f[mesh.texturedPrimitives().size()][];
        for (int i = 0; i < textured.length; i++) {
            textured[i] = transformed(mesh.texturedPrimitives().get(i).positions(), transform);
        }
        // Sized even when sampling is off, so sat(index) returns null rather than failing on the
        // index.
        final TextureSat[] sats = new TextureSat[mesh.textures().size()];
        if (settings.textureAreaSampling()) {
            for (int i = 0; i < sats.length; i++) {
                sats[i] = new TextureSat(mesh.texture(i));
            }
        }
        return new VoxeliseSource(mesh, coloured, textured, sats);
    }

    /**
     * Splits every primitive into chunks of at most {@code trianglesPerChunk} triangles, coloured primitives first,
     * in mesh order. Under REPLACE the later chunk wins, so the order is fixed.
     */
    List<Chunk> plan(final int trianglesPerChunk) {
        final List<Chunk> chunks = new ArrayList<>();
        for (int p = 0; p < colouredPositions.length; p++) {
            // Integer division drops a trailing partial triangle: 10 indices give 3 triangles.
            addChunks(chunks, false, p, mesh.colouredPrimitives().get(p).indices().length / 3, trianglesPerChunk);
        }
        for (int p = 0; p < texturedPositions.length; p++) {
            addChunks(chunks, true, p, mesh.texturedPrimitives().get(p).indices().length / 3, trianglesPerChunk);
        }
        return chunks;
    }

    ColouredPrimitive colouredPrimitive(final int primitive) {
        return mesh.colouredPrimitives().get(primitive);
    }

    Vector3f[] colouredPositions(final int primitive) {
        return colouredPositions[primitive];
    }

    TexturedPrimitive texturedPrimitive(final int primitive) {
        return mesh.texturedPrimitives().get(primitive);
    }

    Vector3f[] texturedPositions(final int primitive) {
        return texturedPositions[primitive];
    }

    MeshTexture texture(final int index) {
        return mesh.texture(index);
    }

    /** The texture's summed-area table, or null when area sampling is off. */
    TextureSat sat(final int index) {
        return sats[index];
    }

    private static void addChunks(final List<Chunk> chunks, final boolean textured, final int primitive,
            final int triangles, final int trianglesPerChunk) {
        // The chunk size must be positive or from never advances. Example: 250 triangles at 100
        // per chunk give [0, 100), [100, 200) and [200, 250). A primitive with no triangles adds
        // no chunk.
        for (int from = 0; from < triangles; from += trianglesPerChunk) {
            chunks.add(new Chunk(textured, primitive, from, Math.min(triangles, from + trianglesPerChunk)));
        }
    }

    private static Vector3f[] transformed(final float[] positions, final OtsTransform transform) {
        // One or two trailing floats that do not complete a vertex are ignored.
        final Vector3f[] out = new Vector3f[positions.length / 3];
        for (int i = 0; i < out.length; i++) {
            out[i] = transform.applyTo(new Vector3f(positions[i * 3], positions[i * 3 + 1], positions[i * 3 + 2]));
        }
        return out;
    }
}
