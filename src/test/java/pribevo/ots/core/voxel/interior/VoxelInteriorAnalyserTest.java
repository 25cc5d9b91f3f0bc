package pribevo.ots.core.voxel.interior;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pribevo.ots.core.common.Neighbourhood;
import pribevo.ots.core.voxel.VoxelMesh;

class VoxelInteriorAnalyserTest {

    private static final int SHELL = 0x336699;

    /** The 98-voxel surface of a 5x5x5 cube, optionally missing the centre of its z = 0 face. */
    private static VoxelMesh cubeShell(boolean hole) {
        VoxelMesh mesh = new VoxelMesh(Neighbourhood.Calculations.CARDINAL);
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 5; y++) {
                for (int z = 0; z < 5; z++) {
                    // On 0..4 a coordinate % 4 == 0 only at 0 or 4, so this marks the six faces.
                    boolean surface = x % 4 == 0 || y % 4 == 0 || z % 4 == 0;
                    if (surface && !(hole && x == 2 && y == 2 && z == 0)) {
                        // Neighbour bits are left stale here and computed once for the whole shell
                        // below.
                        mesh.setVoxelWithoutNeighbours(x, y, z, SHELL);
                    }
                }
            }
        }
        mesh.recalculateNeighbour(Neighbourhood.Calculations.CARDINAL);
        return mesh;
    }

    private static InteriorSettings settings(HoleHandling holes) {
        return new InteriorSettings(holes, 1, true, InteriorFill.FIXED, 0xABCDEF, false, false);
    }

    @Test
    void closedShellIsFilledThenHiddenVoxelsRemoved() {
        VoxelMesh mesh = cubeShell(false);
        VoxelInteriorReport report = VoxelInteriorAnalyser.analyse(mesh, settings(HoleHandling.STRICT));
        assertTrue(report.sealed());
        assertEquals(1, report.cavityCount());
        // The enclosed 3x3x3 block is 27 cells.
        assertEquals(27, report.interiorVoxelCount());

        assertEquals(27, VoxelSolidifier.fill(mesh, report, InteriorFill.FIXED, 0xABCDEF));
        assertEquals(0xABCDEF, VoxelMesh.getVoxelPackedColour(mesh.getVoxelAt(2, 2, 2)));
        // Every voxel of the now solid cube whose six faces are covered goes: the 27 filled ones.
        assertEquals(27, mesh.removeHiddenVoxels());
        assertEquals(98, mesh.voxels().size());
        assertFalse(mesh.isVoxelAt(1, 1, 1));
        // The shell's neighbour bits follow the removal: (1, 2, 0) now lacks its +z neighbour.
        assertEquals(0, mesh.getVoxelAt(1, 2, 0) & (1L << Neighbourhood.Bit.ZZP.bit()));
    }

    @Test
    void openShellPerHoleHandling() {
        VoxelMesh strictMesh = cubeShell(true);
        assertFalse(VoxelInteriorAnalyser.analyse(strictMesh, settings(HoleHandling.STRICT)).sealed());

        // Tolerant closes the one-voxel hole for the analysis only.
        VoxelMesh tolerantMesh = cubeShell(true);
        VoxelInteriorReport tolerant = VoxelInteriorAnalyser.analyse(tolerantMesh, settings(HoleHandling.TOLERANT));
        assertEquals(27, tolerant.interiorVoxelCount());
        // Tolerant analysis leaves the mesh at 97 voxels; the hole stays open.
        assertEquals(97, tolerantMesh.voxels().size());

        // Patch adds the closing cell as a real voxel in the shell's colour.
        VoxelMesh patchMesh = cubeShell(true);
        VoxelInteriorReport patched = VoxelInteriorAnalyser.analyse(patchMesh, settings(HoleHandling.PATCH));
        assertEquals(27, patched.interiorVoxelCount());
        assertEquals(98, patchMesh.voxels().size());
        assertEquals(SHELL, VoxelMesh.getVoxelPackedColour(patchMesh.getVoxelAt(2, 2, 0)));
        // The patched cell has face voxels at ±x and ±y, nothing outside at -z, and an unfilled
        // interior cell at +z.
        assertEquals(Neighbourhood.CARDINAL_MASK & ~(1L << Neighbourhood.Bit.ZZN.bit()) & ~(1L << Neighbourhood.Bit.ZZP.bit()),
                patchMesh.getVoxelAt(2, 2, 0) & Neighbourhood.NEIGHBOUR_MASK);

        // Bounds past the cell budget are reported as not analysed, not as skipped.
        VoxelMesh huge = new VoxelMesh(Neighbourhood.Calculations.NONE);
        // These corners span 4001 cells per axis, about 6.4e10 in all.
        huge.setVoxelWithoutNeighbours(-2000, -2000, -2000, SHELL);
        huge.setVoxelWithoutNeighbours(2000, 2000, 2000, SHELL);
        VoxelInteriorReport tooLarge = VoxelInteriorAnalyser.analyse(huge, settings(HoleHandling.STRICT));
        assertFalse(tooLarge.analysed());
        assertFalse(tooLarge.wasSkipped());
    }
}
