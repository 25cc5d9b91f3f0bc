package pribevo.ots.client.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import host.Launcher;

import it.unimi.dsi.fastutil.longs.LongSets;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import pribevo.ots.client.render.block.BlockGhostBuilder;
import pribevo.ots.client.render.block.BlockGhostSpriteResolver;
import pribevo.ots.client.render.mesh.MeshGhostBuilder;
import pribevo.ots.client.render.mesh.MeshGhostData;
import pribevo.ots.client.render.splat.SplatGhostBuilder;
import pribevo.ots.client.render.voxel.PackedGridGhostBuilder;
import pribevo.ots.client.scene.SliceMode;
import pribevo.ots.client.scene.SliceSettings;
import pribevo.ots.core.block.BlockAtlas;
import pribevo.ots.core.block.BlockData;
import pribevo.ots.core.block.BlockMesh;
import pribevo.ots.core.common.Neighbourhood;
import pribevo.ots.core.mask.MaskOp;
import pribevo.ots.core.mask.MaskPolygon;
import pribevo.ots.core.mask.SourceMask;
import pribevo.ots.core.mesh.ColouredPrimitive;
import pribevo.ots.core.mesh.OtsMesh;
import pribevo.ots.core.mesh.TexturedPrimitive;
import pribevo.ots.core.splat.SplatCloud;
import pribevo.ots.core.voxel.VoxelMesh;

import net.minecraft.world.phys.AABB;

/** The ghost builders, called as GhostRenderer calls them, on tiny inputs. */
class GhostBuildersTest {

    /** Subtracts everything within 5 units of (-50, 0), seen straight down the z axis. */
    private static final List<SourceMask> MASK = List.of(new SourceMask(
        MaskPolygon.of(new float[] {-0.05f, -0.05f, 0.05f, -0.05f, 0.05f, 0.05f, -0.05f, 0.05f}),
        new Matrix4f().scale(0.01f).translate(50, 0, 0), MaskOp.SUBTRACT, true));

    @Test
    void voxelGhostDrawsOnlyOuterFacesPerSectionShadedByDirection() {
        // Two touching voxels, and one more in the next 64-block section.
        VoxelMesh voxels = new VoxelMesh(Neighbourhood.Calculations.CARDINAL);
        // Voxels are set without neighbours and recalculated once, so both of the pair see each
        // other and their shared face is culled.
        voxels.setVoxelWithoutNeighbours(0, 0, 0, 0x808080);
        voxels.setVoxelWithoutNeighbours(1, 0, 0, 0x808080);
        voxels.setVoxelWithoutNeighbours(64, 0, 0, 0x0000FF);
        voxels.recalculateNeighbour(Neighbourhood.Calculations.CARDINAL);
        GhostSectionData data = build(voxels, SliceRange.UNBOUNDED);

        assertEquals(2, data.sections().size());
        GhostSection first = section(data, 0);
        GhostSection second = section(data, 64);
        // The shared face of the pair is culled: 10 faces of 4 vertices, and 6 for the lone voxel.
        assertEquals(40, first.vertexCount());
        assertEquals(24, second.vertexCount());
        // A section's bounds cover its whole 64-block cell, while the data bounds below are only
        // the voxels' own extent.
        assertArrayEquals(new double[] {64, 0, 0, 128, 64, 64}, box(second.localBounds()));
        assertArrayEquals(new double[] {0, 0, 0, 65, 1, 1}, box(data.bounds()));
        // The lone blue voxel's faces: east, west, up, down, south, north shades, all opaque.
        int[] blues = new int[6];
        for (int face = 0; face < 6; face++) {
            int vertex = second.firstVertex() + face * 4;
            // Each vertex takes 24 bytes; bytes 20..23 are red, green, blue and alpha.
            blues[face] = data.vertexData().get(vertex * 24 + 22) & 0xFF;
            assertEquals(255, data.vertexData().get(vertex * 24 + 23) & 0xFF);
        }
        // Shading of 255: 0.6 gives 153, 1.0 gives 255, 0.5 gives 128 (rounded from 127.5), and
        // 0.8 gives 204.
        assertArrayEquals(new int[] {153, 153, 255, 128, 204, 204}, blues);
    }

    @Test
    void sliceModesKeepOnlyTheirLayersAndOpenTheCutFaces() {
        // A column of three voxels, layers 0..2.
        VoxelMesh voxels = new VoxelMesh(Neighbourhood.Calculations.CARDINAL);
        for (int y = 0; y < 3; y++) {
            voxels.setVoxelWithoutNeighbours(0, y, 0, 0xFFFFFF);
        }
        voxels.recalculateNeighbour(Neighbourhood.Calculations.CARDINAL);

        // Three stacked voxels have 18 faces minus 4 shared, which leaves 14. One layer alone has
        // 6. Layers 0..1 have 12 minus 2, which leaves 10, with the cut top open. Layer 2 and
        // above has only the top voxel, so 6.
        assertSlice(voxels, SliceMode.OFF, 0, 14, 0, 3);
        assertSlice(voxels, SliceMode.LAYER_ONLY, 1, 6, 1, 2);
        assertSlice(voxels, SliceMode.LAYER_AND_BELOW, 1, 10, 0, 2);
        assertSlice(voxels, SliceMode.LAYER_AND_ABOVE, 2, 6, 2, 3);
    }

    @Test
    void blockGhostDrawsTheModelFacesOfOuterCellsWithSeeThroughBlocksFainter() throws IOException {
        // The sprites come from the host's baked block models.
        Launcher.start(Files.createTempDirectory("ots-block-ghost"));
        BlockAtlas atlas = new BlockAtlas();
        int stone = atlas.addBlock("minecraft:stone", new BlockData(0x808080, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080));
        int glass = atlas.addBlock("minecraft:glass", new BlockData(0xC0E0E0, 0xC0E0E0, 0xC0E0E0, 0xC0E0E0, 0xC0E0E0, 0xC0E0E0));
        // A 3x3x3 cube of stone topped by a glass layer.
        BlockMesh mesh = new BlockMesh(Neighbourhood.Calculations.CARDINAL, atlas);
        for (int i = 0; i < 27; i++) {
            // i % 3 is x, i / 9 is y and i / 3 % 3 is z; the top layer, y 2, is glass.
            mesh.setBlock(i % 3, i / 9, i / 3 % 3, i / 9 == 2 ? glass : stone);
        }
        var resolved = BlockGhostSpriteResolver.resolve(atlas, List.of("minecraft:stone", "minecraft:glass"));

        GhostSectionData data = BlockGhostBuilder.build(mesh.blocks(), resolved.quadsByBlockId(),
            resolved.alphaByBlockId(), SliceRange.UNBOUNDED, LongSets.EMPTY_SET);
        // Only the 54 outer faces, 21 of them glass (its top and sides) at 0.65 alpha.
        assertEquals(54 * 4, section(data, 0).vertexCount());
        assertNotNull(data.textureId());
        int faint = 0;
        for (int vertex = 0; vertex < 54 * 4; vertex++) {
            // 0.65 × 255 = 165.75, which is stored as 166.
            faint += (data.vertexData().get(vertex * 24 + 23) & 0xFF) == 166 ? 1 : 0;
        }
        assertEquals(21 * 4, faint);
        // The middle layer alone opens its cut top and bottom: 9 + 9 + 12 side faces, within y 1..2.
        GhostSectionData layer = BlockGhostBuilder.build(mesh.blocks(), resolved.quadsByBlockId(),
            resolved.alphaByBlockId(), SliceRange.from(new SliceSettings(SliceMode.LAYER_ONLY, 1)), LongSets.EMPTY_SET);
        // The middle layer's 9 cut top faces, 9 cut bottom faces and 12 side faces make 30.
        assertEquals(30 * 4, section(layer, 0).vertexCount());
        assertArrayEquals(new double[] {0, 1, 0, 3, 2, 3}, box(layer.bounds()));
    }

    @Test
    void splatGhostMakesOneScaledQuadPerShownSplat() {
        // A quad's half-size is sigma times this extent.
        float extent = GhostConstants.SPLAT_SIGMA_EXTENT * (float) Math.sqrt(GhostConstants.SPLAT_DISC_RADIUS_SQUARED);
        SplatCloud cloud = new SplatCloud(
            new float[] {0, 0, 0, 100, 0, 0, 10, 0, 0, -50, 0, 0},
            // A flat splat (sigma 2 along x, 1 along y), a needle along x, and two more like the first.
            new float[] {4, 0, 0, 1, 0, 0.0001f, 1, 0, 0, 0, 0, 0, 4, 0, 0, 1, 0, 0, 4, 0, 0, 1, 0, 0},
            // The third splat is too faint to show; the fourth lies inside the subtracting mask.
            new byte[] {(byte) 200, 10, 10, (byte) 255, 10, (byte) 200, 10, (byte) 255, 1, 1, 1, 40, 1, 1, 1, (byte) 255});
        // The scale of 2 along x moves the needle from x 100 to 200 and doubles the flat splat's
        // sigma along x.
        GhostSectionData data = SplatGhostBuilder.build(cloud, new Vector3f(2, 1, 1), MASK);

        // The faint third splat and the masked fourth splat are dropped, which leaves two
        // sections.
        assertEquals(2, data.sections().size());
        // The flat splat's quad spans its two long axes, scaled by 2 along x: sigma 4 and 1.
        AABB flat = section(data, 0).localBounds();
        // Sigma 2 scaled by 2 gives 4 along x and stays 1 along y. The quad has no depth in z.
        assertEquals(4 * extent, flat.maxX, 1e-4);
        assertEquals(-extent, flat.minY, 1e-4);
        assertEquals(0, flat.maxZ - flat.minZ, 1e-4);
        // The needle at x 200 is widened to the minimum axis ratio.
        GhostSection needle = section(data, 200);
        assertEquals(4, needle.vertexCount());
        AABB box = needle.localBounds();
        assertEquals(200 + 2 * extent, box.maxX, 1e-4);
        assertEquals(GhostConstants.SPLAT_MIN_AXIS_RATIO * (box.maxX - box.minX),
            Math.max(box.maxY - box.minY, box.maxZ - box.minZ), 1e-4);
        // Vertices keep the splat's colour and opacity.
        int v = needle.firstVertex() * 24;
        // Bytes 20..23 of a vertex are RGBA, taken from the splat as it is.
        assertArrayEquals(new byte[] {10, (byte) 200, 10, (byte) 255},
            new byte[] {data.vertexData().get(v + 20), data.vertexData().get(v + 21), data.vertexData().get(v + 22), data.vertexData().get(v + 23)});
    }

    @Test
    void meshGhostGroupsKeptTrianglesByTexture() {
        OtsMesh mesh = new OtsMesh();
        mesh.addColouredPrimitive(new ColouredPrimitive(
            new float[] {0, 0, 0, 1, 0, 0, 0, 1, 0}, new int[] {0, 1, 2}, new float[9], true, 0x00FF00));
        // Two textured triangles; the one around x -50 is masked out.
        mesh.addTexturedPrimitive(new TexturedPrimitive(
            new float[] {0, 0, 2, 4, 0, 2, 0, 4, 2, -50, 0, 0, -49, 0, 0, -50, 1, 0},
            new float[] {0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0, 0, 0, 0, 0, 0}, new int[] {0, 1, 2, 3, 4, 5}, 0));
        MeshGhostData data = MeshGhostBuilder.build(mesh, MASK);

        // The coloured batch comes first and the textured batch follows with texture index 0.
        assertEquals(2, data.batches().size());
        MeshGhostData.Batch coloured = data.batches().get(0);
        assertEquals(MeshGhostData.NO_TEXTURE, coloured.textureIndex());
        assertArrayEquals(new int[] {0x00FF00, 0x00FF00, 0x00FF00}, coloured.colours());
        MeshGhostData.Batch textured = data.batches().get(1);
        assertEquals(0, textured.textureIndex());
        // Textured vertices are white, so the texture is drawn untinted.
        assertArrayEquals(new int[] {0xFFFFFF, 0xFFFFFF, 0xFFFFFF}, textured.colours());
        // Second vertex: (4, 0, 2), uv (0.3, 0.4), facing +z.
        assertArrayEquals(new float[] {4, 0, 2, 0.3f, 0.4f, 0, 0, 1},
            Arrays.copyOfRange(textured.vertices(), 8, 16));
        // The bounds cover only the kept triangles, so the masked one at x -50 doesn't lower the
        // minimum.
        assertEquals(new Vector3f(0, 0, 0), data.bounds().min());
        assertEquals(new Vector3f(4, 4, 2), data.bounds().max());
    }

    private static GhostSectionData build(VoxelMesh voxels, SliceRange range) {
        return PackedGridGhostBuilder.build(voxels.voxels(), GhostConstants.VOXEL_ALPHA,
            (colour, type) -> VoxelMesh.getVoxelPackedColour(colour), range);
    }

    private static void assertSlice(VoxelMesh voxels, SliceMode mode, int layer, int faces, float minY, float maxY) {
        GhostSectionData data = build(voxels, SliceRange.from(new SliceSettings(mode, layer)));
        int vertices = data.sections().stream().mapToInt(GhostSection::vertexCount).sum();
        assertEquals(faces * 4, vertices, mode + " " + layer);
        float low = Float.POSITIVE_INFINITY;
        float high = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < vertices; i++) {
            // y is the float at byte 4 of the 24-byte vertex.
            float y = data.vertexData().getFloat(i * 24 + 4);
            low = Math.min(low, y);
            high = Math.max(high, y);
        }
        assertEquals(minY, low, mode + " " + layer);
        assertEquals(maxY, high, mode + " " + layer);
    }

    private static double[] box(AABB box) {
        return new double[] {box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ};
    }

    /** The section whose bounds hold the point (x, 0, 0). */
    private static GhostSection section(GhostSectionData data, double x) {
        // Neighbouring sections share a boundary x, so callers pass an x inside one of them.
        return data.sections().stream()
            .filter(s -> s.localBounds().minX <= x && x <= s.localBounds().maxX)
            .findFirst().orElseThrow();
    }
}
