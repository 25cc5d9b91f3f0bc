/*
 * Runs the mesh voxeliser end to end and compares its output as maps from "x,y,z" strings to
 * packed colours. It covers every algorithm on the imported GLB, how each blend mode resolves two
 * primitives covering the same cells, and how a source-space add mask drops a triangle before the
 * transform applies. It also checks a raycast slice passing exactly through a vertex. The helper
 * solid builds consecutive-triangle primitives, and cells flattens voxel keys for comparison.
 */
package pribevo.ots.core.voxel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import pribevo.ots.TestModels;
import pribevo.ots.core.common.ColorLinear;
import pribevo.ots.core.common.Neighbourhood;
import pribevo.ots.core.common.OtsTransform;
import pribevo.ots.core.common.VoxelKey;
import pribevo.ots.core.importer.GlbImporter;
import pribevo.ots.core.mask.MaskOp;
import pribevo.ots.core.mask.MaskPolygon;
import pribevo.ots.core.mask.SourceMask;
import pribevo.ots.core.mesh.ColouredPrimitive;
import pribevo.ots.core.mesh.OtsMesh;

class VoxeliserTest {

    /**
     * With no translation, no rotation and unit scale, the expected cells are read straight off
     * the source coordinates.
     */
    private static final OtsTransform IDENTITY = new OtsTransform(new Vector3f(), new Quaternionf(), new Vector3f(1));

    @Test
    void glbVoxelisesToTexturedAndColouredCells() throws Exception {
        OtsMesh mesh = GlbImporter.importGlb(TestModels.glbTwoPrimitives());
        // Every enum value is looped, so each algorithm must yield the same cells.
        for (VoxeliseAlgorithm algorithm : VoxeliseAlgorithm.values()) {
            VoxelMesh voxels = Voxeliser.voxelise(mesh, IDENTITY,
                    new VoxeliseSettings(algorithm, true, 0f, VoxelBlendMode.AVERAGE), Neighbourhood.Calculations.CARDINAL);
            // Each right triangle with legs of 4 covers the 15 cells with x + y <= 4: red from the
            // texture on z = 0, blue from the vertex colours on z = 2.
            Map<String, Integer> expected = new TreeMap<>();
            for (int x = 0; x <= 4; x++) {
                // For x from 0 to 4, y runs from 0 to 4 - x, which gives 5 + 4 + 3 + 2 + 1 = 15
                // cells per plane.
                for (int y = 0; x + y <= 4; y++) {
                    expected.put(x + "," + y + ",0", 0xFF0000);
                    expected.put(x + "," + y + ",2", 0x0000FF);
                }
            }
            // The algorithm name is the failure message, naming which one disagreed.
            assertEquals(expected, cells(voxels), algorithm.name());
        }
    }

    @Test
    void blendModesMasksAndTransformShapeTheCells() {
        // Two solid triangles over the same cells and one far off, scaled by 2 and moved 10 along x.
        OtsMesh mesh = new OtsMesh();
        mesh.addColouredPrimitive(solid(0xFF0000, 0, 0, 0, 1, 0, 0, 0, 1, 0));
        // The blue primitive repeats the red triangle, then adds a far triangle spanning x 5 to 6.
        mesh.addColouredPrimitive(solid(0x0000FF, 0, 0, 0, 1, 0, 0, 0, 1, 0, 5, 0, 0, 6, 0, 0, 5, 1, 0));
        OtsTransform transform = new OtsTransform(new Vector3f(10, 0, 0), new Quaternionf(), new Vector3f(2));

        // AVERAGE is expected to mix in linear light: half of each channel's linear value, packed
        // back.
        int average = ColorLinear.pack(ColorLinear.red(0xFF0000) / 2, 0, ColorLinear.blue(0x0000FF) / 2);
        // The blue primitive is added after the red one, and REPLACE expects blue. LIGHTEN and
        // DARKEN expect the per-channel maximum (FF, 00, FF) and minimum (00, 00, 00).
        Map<VoxelBlendMode, Integer> overlap = Map.of(VoxelBlendMode.REPLACE, 0x0000FF,
                VoxelBlendMode.AVERAGE, average, VoxelBlendMode.LIGHTEN, 0xFF00FF, VoxelBlendMode.DARKEN, 0x000000);
        // Only the far triangle's centroid (5.33, 0.33) lies outside this add mask drawn in source
        // coordinates.
        List<SourceMask> masks = List.of(new SourceMask(MaskPolygon.of(new float[]{-1, -1, 3, -1, 3, 3, -1, 3}),
                new Matrix4f(), MaskOp.ADD, true));
        overlap.forEach((mode, colour) -> {
            VoxelMesh voxels = Voxeliser.voxelise(mesh, transform,
                    new VoxeliseSettings(VoxeliseAlgorithm.RASTERISE, false, 0f, mode), masks,
                    Neighbourhood.Calculations.NONE);
            Map<String, Integer> expected = new TreeMap<>();
            // Scaling the unit triangle by 2 and moving it 10 places its corners at (10,0), (12,0)
            // and (10,2). Those are the six cells listed; nothing from the masked-out far triangle
            // appears.
            for (String cell : List.of("10,0,0", "11,0,0", "12,0,0", "10,1,0", "11,1,0", "10,2,0")) {
                expected.put(cell, colour);
            }
            assertEquals(expected, cells(voxels), mode.name());
        });
    }

    @Test
    void raycastSliceThroughTheSecondVertexReachesTheThirdEdge() {
        // The plane y = 1 meets the second vertex and the third edge, at (0.5, 1, 0.5).
        OtsMesh mesh = new OtsMesh();
        // The triangle's vertices are (0,2,0), (0,1,0) and (1,0,1); the second one lies on the
        // slice plane y = 1.
        mesh.addColouredPrimitive(solid(0xFF0000, 0, 2, 0, 0, 1, 0, 1, 0, 1));
        VoxelMesh voxels = Voxeliser.voxelise(mesh, IDENTITY,
                new VoxeliseSettings(VoxeliseAlgorithm.RAYCAST, false, 0f, VoxelBlendMode.AVERAGE),
                Neighbourhood.Calculations.NONE);
        // Besides the vertex cell (0,1,0), the y = 1 slice must also produce (1,1,1) from the
        // point it meets on the third edge.
        assertEquals(Set.of("0,2,0", "0,1,0", "1,1,1", "1,0,1"), cells(voxels).keySet());
    }

    /** A solid-coloured primitive of consecutive triangles. */
    private static ColouredPrimitive solid(int colour, float... positions) {
        // There is one index per vertex, so every three consecutive vertices form a triangle;
        // integer division drops any trailing partial vertex.
        int[] indices = new int[positions.length / 3];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = i;
        }
        // The per-vertex array is all zeros; the expected colours in the tests show the cells take
        // the colour argument instead.
        return new ColouredPrimitive(positions, indices, new float[positions.length], true, colour);
    }

    private static Map<String, Integer> cells(VoxelMesh voxels) {
        Map<String, Integer> cells = new TreeMap<>();
        // String keys in a TreeMap keep failure output sorted by coordinates.
        voxels.voxels().forEach((key, value) -> cells.put(VoxelKey.unpackX(key) + "," + VoxelKey.unpackY(key) + ","
                + VoxelKey.unpackZ(key), VoxelMesh.getVoxelPackedColour(value)));
        return cells;
    }
}
