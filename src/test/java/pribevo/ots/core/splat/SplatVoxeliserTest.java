/*
 * Parses packed splat bytes into a cloud and voxelises it with outlier trimming, a density cutoff
 * and a y translation, then checks which cells survive and their colours. It then checks the
 * covariance the importer derives from scale and rotation bytes, and that a 33-byte input is
 * rejected. The second test builds a cloud directly from a covariance and checks that a rotated,
 * elongated splat reaches cells along its long diagonal but not across it.
 */
package pribevo.ots.core.splat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import pribevo.ots.TestModels;
import pribevo.ots.core.common.Neighbourhood;
import pribevo.ots.core.common.OtsTransform;
import pribevo.ots.core.common.VoxelKey;
import pribevo.ots.core.voxel.VoxelBlendMode;
import pribevo.ots.core.voxel.VoxelMesh;

class SplatVoxeliserTest {

    @Test
    void splatFileImportsAndVoxelises() {
        // Small splats along x; the ones at 0 and 1000 are trimmed as outliers, the one at 40 is
        // too faint for the density cutoff.
        SplatCloud cloud = SplatImporter.importSplat(TestModels.splat(
                new float[]{1000, 0, 0, 0.2f, 0.2f, 0.2f, 9, 9, 9, 255},
                new float[]{10, 0, 0, 0.2f, 0.2f, 0.2f, 255, 0, 0, 255},
                new float[]{0, 0, 0, 0.2f, 0.2f, 0.2f, 9, 9, 9, 255},
                new float[]{20, 0, 0, 0.2f, 0.2f, 0.2f, 0, 255, 0, 255},
                new float[]{30, 0, 0, 0.2f, 0.2f, 0.2f, 0, 0, 255, 255},
                new float[]{40, 0, 0, 0.2f, 0.2f, 0.2f, 255, 255, 255, 100}));
        // Import keeps all six records; trimming and the density cutoff only act during
        // voxelisation.
        assertEquals(6, cloud.count());

        SplatVoxeliseSettings settings = new SplatVoxeliseSettings(2f, 0.5f, 0.2f, true, VoxelBlendMode.AVERAGE);
        OtsTransform transform = new OtsTransform(new Vector3f(0, 5, 0), new Quaternionf(), new Vector3f(1));
        // The transform only moves by 5 along y, so every surviving cell must sit at y = 5.
        VoxelMesh voxels = SplatVoxeliser.voxelise(cloud, transform, settings, Neighbourhood.Calculations.CARDINAL);

        Map<Integer, Integer> colourByX = new TreeMap<>();
        voxels.voxels().forEach((key, value) -> {
            assertEquals(5, VoxelKey.unpackY(key));
            colourByX.put(VoxelKey.unpackX(key), VoxelMesh.getVoxelPackedColour(value));
        });
        // Only the three middle splats survive, each keyed by its own source x and keeping its own
        // colour.
        assertEquals(Map.of(10, 0xFF0000, 20, 0x00FF00, 30, 0x0000FF), colourByX);

        // Sigma = R diag(s^2) R^T: a quarter turn about z (w = z after normalising) swaps the x and y variances.
        byte[] turned = TestModels.splat(new float[]{0, 0, 0, 1, 2, 3, 0, 0, 0, 255});
        turned[28] = (byte) 218;
        turned[31] = (byte) 218;
        // Setting bytes 28 and 31 to 218 gives equal w and z, a quarter turn about z. Scales 1, 2
        // and 3 square to variances 1, 4 and 9; swapping x and y gives xx = 4, yy = 1, zz = 9 with
        // zero off-diagonals, in the order xx, xy, xz, yy, yz, zz.
        assertArrayEquals(new float[]{4, 0, 0, 1, 0, 9}, SplatImporter.importSplat(turned).covariances(), 1e-5f);

        assertThrows(IllegalArgumentException.class, () -> SplatImporter.importSplat(new byte[33]));
    }

    @Test
    void aTurnedSplatReachesTheCellsAlongItsLongAxis() {
        // Variances 9, 0.04 and 0.04 turned 45 degrees about z: the long axis runs along x = y.
        SplatCloud cloud = new SplatCloud(new float[]{0, 0, 0}, new float[]{4.52f, 4.48f, 0, 4.52f, 0, 0.04f},
                new byte[]{(byte) 255, 0, 0, (byte) 255});
        SplatVoxeliseSettings settings = new SplatVoxeliseSettings(2f, 0.02f, 0f, false, VoxelBlendMode.AVERAGE);
        OtsTransform identity = new OtsTransform(new Vector3f(), new Quaternionf(), new Vector3f(1));
        // NONE keeps neighbour calculation out of this check.
        VoxelMesh voxels = SplatVoxeliser.voxelise(cloud, identity, settings, Neighbourhood.Calculations.NONE);
        // (2, 2, 0) and (-2, -2, 0) lie on the line x = y about 2.83 from the centre, within the
        // long axis's standard deviation of 3.
        assertTrue(voxels.voxels().containsKey(VoxelKey.pack(2, 2, 0)));
        assertTrue(voxels.voxels().containsKey(VoxelKey.pack(-2, -2, 0)));
        // (2, -2, 0) is as far out but across the narrow axis, whose standard deviation is only
        // 0.2, so it must be left empty.
        assertFalse(voxels.voxels().containsKey(VoxelKey.pack(2, -2, 0)));
    }
}
