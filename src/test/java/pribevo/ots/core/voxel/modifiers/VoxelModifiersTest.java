/*
 * Exercises each voxel colour modifier on small meshes. Results are judged either by exact packed
 * colours or by comparisons of Oklab lightness and Oklch lightness and chroma. The helpers build
 * meshes from (x, y, z, colour) quadruples or filled boxes and recompute cardinal neighbour bits
 * once all voxels are placed. They run one enabled modifier through VoxelModifiers.apply with a
 * final argument of 7, which the noise test relies on to get the same result twice. The final test
 * checks that the stack runs enabled instances in list order and skips a disabled one.
 */
package pribevo.ots.core.voxel.modifiers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import pribevo.ots.core.common.ColorOklab;
import pribevo.ots.core.common.ColorOklch;
import pribevo.ots.core.common.ColorRgb;
import pribevo.ots.core.common.Neighbourhood;
import pribevo.ots.core.voxel.VoxelMesh;

class VoxelModifiersTest {

    @Test
    void hsvShiftsHueAndScalesSaturationAndValue() {
        // A hue shift of +120 turns pure red into pure green and -120 into pure blue, while the
        // saturation and value arguments of 100 leave it fully saturated and bright.
        assertEquals(0x00FF00, single(0xFF0000, new HsvModifier(120, 100, 100)));
        assertEquals(0x0000FF, single(0xFF0000, new HsvModifier(-120, 100, 100)));
        // Saturation 0 at full value turns red into white.
        assertEquals(0xFFFFFF, single(0xFF0000, new HsvModifier(0, 0, 100)));
        // A value argument of 50 must darken mid grey.
        assertTrue(lightness(single(0x808080, new HsvModifier(0, 100, 50))) < lightness(0x808080));
        // The defaults pass an arbitrary colour through unchanged.
        assertEquals(0x3A7FC4, single(0x3A7FC4, HsvModifier.defaults()));
    }

    @Test
    void contrastPushesFromMidGreyOrPullsToIt() {
        // Contrast 200 pushes dark grey darker and, below, light grey lighter.
        assertTrue(lightness(single(0x404040, new ContrastModifier(200))) < lightness(0x404040));
        assertTrue(lightness(single(0xC0C0C0, new ContrastModifier(200))) > lightness(0xC0C0C0));
        // Contrast 0 collapses dark and light grey onto the same colour.
        assertEquals(single(0x404040, new ContrastModifier(0)), single(0xC0C0C0, new ContrastModifier(0)));
    }

    @Test
    void ditheringOffsetsLightnessByARepeatingPositionPattern() {
        // x runs from -4 to 3, so the cell at x = 0 has a partner at x = -4, four cells away; the
        // box is 8 by 4 by 4.
        VoxelMesh mesh = box(0x808080, -4, 3, 0, 3, 0, 3);
        apply(mesh, new DitheringModifier(64));
        assertTrue(lightness(colourAt(mesh, 0, 0, 0)) < lightness(0x808080));
        assertTrue(lightness(colourAt(mesh, 1, 1, 1)) > lightness(0x808080));
        // The pattern repeats every four cells, negative coordinates included.
        assertEquals(colourAt(mesh, 0, 0, 0), colourAt(mesh, -4, 0, 0));
        // The box spans whole periods of four cells on every axis, so the pattern's offsets must
        // cancel to within 0.005 of the original lightness.
        double mean = mesh.voxels().values().longStream().mapToDouble(v -> lightness(VoxelMesh.getVoxelPackedColour(v))).average().orElseThrow();
        assertEquals(lightness(0x808080), mean, 0.005);
    }

    @Test
    void noiseVariesBrightnessAlongTheMeshAndRepeatsPerSeed() {
        // Two identical rows of eight voxels along x.
        VoxelMesh first = box(0x808080, 0, 7, 0, 0, 0, 0);
        VoxelMesh second = box(0x808080, 0, 7, 0, 0, 0, 0);
        apply(first, new NoiseModifier(5.0f, 50.0f));
        apply(second, new NoiseModifier(5.0f, 50.0f));
        // Identical input and settings must give identical output.
        assertEquals(first.voxels(), second.voxels());
        // At least two distinct voxel values must appear along the row.
        assertTrue(first.voxels().values().longStream().distinct().count() > 1);
        int c = colourAt(first, 3, 0, 0);
        // A grey input must stay grey, so only brightness changes, not hue.
        assertTrue(ColorRgb.red(c) == ColorRgb.green(c) && ColorRgb.green(c) == ColorRgb.blue(c));
    }

    @Test
    void blurAveragesWithFaceNeighboursOnly() {
        // (0,0,0) and (1,0,0) share a face, while (5,0,0) touches nothing.
        VoxelMesh mesh = mesh(0, 0, 0, 0x000000, 1, 0, 0, 0xFFFFFF, 5, 0, 0, 0xFF0000);
        apply(mesh, new BlurModifier(1.0f));
        assertEquals(colourAt(mesh, 0, 0, 0), colourAt(mesh, 1, 0, 0));
        // Black and white average to about 0.5 Oklab lightness.
        assertEquals(0.5f, lightness(colourAt(mesh, 0, 0, 0)), 0.01f);
        // A voxel with no face neighbours keeps its colour.
        assertEquals(0xFF0000, colourAt(mesh, 5, 0, 0));
    }

    @Test
    void edgeHighlightLightensAndDesaturatesCornersButNotFlatFaces() {
        // A solid 5 by 5 by 5 box whose corner (0,0,0) is open on three sides.
        VoxelMesh mesh = box(0xA03030, 0, 4, 0, 4, 0, 4);
        apply(mesh, new EdgeHighlightModifier(5.0f, 2, 0.0f, 0, 0, 0.0f));
        float[] corner = ColorOklch.fromSrgb(colourAt(mesh, 0, 0, 0));
        float[] original = ColorOklch.fromSrgb(0xA03030);
        assertTrue(corner[0] > original[0]);
        assertTrue(corner[1] < original[1]);
        // (2,2,4) is the centre of the top face, which is flat and must stay unchanged.
        assertEquals(0xA03030, colourAt(mesh, 2, 2, 4));
    }

    @Test
    void ambientOcclusionDarkensTheCreaseMoreThanTheOpenFloor() {
        // A floor three voxels thick with a wall along one side.
        VoxelMesh mesh = box(0x808080, 0, 7, 0, 7, 0, 2);
        for (int x = 0; x <= 7; x++) {
            for (int y = 0; y <= 1; y++) {
                for (int z = 3; z <= 7; z++) {
                    mesh.setVoxelWithoutNeighbours(x, y, z, 0x808080);
                }
            }
        }
        apply(mesh, new AmbientOcclusionModifier(1.0f, 2, 0.0f, 1.0f, 0.0f));
        // (4,2,2) is the floor-top cell next to the wall, in the crease; (4,5,2) is open floor
        // further away.
        float crease = lightness(colourAt(mesh, 4, 2, 2));
        assertTrue(crease < lightness(0x808080));
        assertTrue(crease < lightness(colourAt(mesh, 4, 5, 2)));
    }

    @Test
    void clusteringGroupsColoursIntoTheRequestedNumber() {
        // Two near-reds and two near-blues.
        VoxelMesh mesh = mesh(0, 0, 0, 0xFF0000, 1, 0, 0, 0xF01010, 2, 0, 0, 0x0000FF, 3, 0, 0, 0x1010F0);
        apply(mesh, new ClusteringModifier(2, 8));
        assertEquals(colourAt(mesh, 0, 0, 0), colourAt(mesh, 1, 0, 0));
        assertEquals(colourAt(mesh, 2, 0, 0), colourAt(mesh, 3, 0, 0));
        // Each group's shared colour must stay close to red or to blue, above 0xE0 in that
        // channel.
        assertTrue(ColorRgb.red(colourAt(mesh, 0, 0, 0)) > 0xE0 && ColorRgb.blue(colourAt(mesh, 2, 0, 0)) > 0xE0);
    }

    @Test
    void kuwaharaFlattensWithinARegionWithoutCrossingTheEdge() {
        int dark = 0x646464;
        int noisy = 0x8C8C8C;
        int light = 0xC8C8C8;
        // A dark run at x 0 to 3 with a noisier cell at x = 2, followed by a light run at x 4 to
        // 7.
        VoxelMesh mesh = mesh(0, 0, 0, dark, 1, 0, 0, dark, 2, 0, 0, noisy, 3, 0, 0, dark,
                4, 0, 0, light, 5, 0, 0, light, 6, 0, 0, light, 7, 0, 0, light);
        apply(mesh, new KuwaharaModifier(2));
        float smoothed = lightness(colourAt(mesh, 2, 0, 0));
        // The noisy cell is pulled towards its dark neighbours without reaching them.
        assertTrue(smoothed > lightness(dark) && smoothed < lightness(noisy));
        // The last dark cell stays below the midpoint of dark and light, so it is not smoothed
        // across the edge.
        assertTrue(lightness(colourAt(mesh, 3, 0, 0)) < (lightness(dark) + lightness(light)) / 2);
        assertEquals(light, colourAt(mesh, 4, 0, 0));
    }

    @Test
    void medianCutReducesToCountColours() {
        // Two near-reds and two near-blues, as coordinate and colour quadruples.
        int[] layout = { 0, 0, 0, 0xFF0000, 1, 0, 0, 0xE00000, 2, 0, 0, 0x0000FF, 3, 0, 0, 0x0000E0 };
        VoxelMesh mesh = mesh(layout);
        apply(mesh, new MedianCutModifier(2));
        assertEquals(colourAt(mesh, 0, 0, 0), colourAt(mesh, 1, 0, 0));
        assertEquals(colourAt(mesh, 2, 0, 0), colourAt(mesh, 3, 0, 0));
        assertNotEquals(colourAt(mesh, 0, 0, 0), colourAt(mesh, 2, 0, 0));
        // With room for every colour, each keeps its own.
        VoxelMesh roomy = mesh(layout);
        // 64 is well above the four distinct colours, so the result must equal a freshly built
        // copy of the input.
        apply(roomy, new MedianCutModifier(64));
        assertEquals(mesh(layout).voxels(), roomy.voxels());
    }

    @Test
    void stackRunsEnabledModifiersInOrder() {
        // If the disabled value-0 step ran last, the voxel would end up black.
        VoxelMesh halvedThenFlattened = mesh(0, 0, 0, 0xFFFFFF);
        VoxelModifiers.apply(halvedThenFlattened, List.of(
                new VoxelModifierInstance(new HsvModifier(0, 100, 50), true),
                new VoxelModifierInstance(new ContrastModifier(0), true),
                new VoxelModifierInstance(new HsvModifier(0, 100, 0), false)), 1);
        VoxelMesh flattenedThenHalved = mesh(0, 0, 0, 0xFFFFFF);
        VoxelModifiers.apply(flattenedThenHalved, List.of(
                new VoxelModifierInstance(new ContrastModifier(0), true),
                new VoxelModifierInstance(new HsvModifier(0, 100, 50), true)), 1);
        // With contrast 0 last, the result lands at about 0.5 lightness whatever came before.
        assertEquals(0.5f, lightness(colourAt(halvedThenFlattened, 0, 0, 0)), 0.01f);
        // Reversing the order halves the value after flattening, which drops lightness below 0.45.
        assertTrue(lightness(colourAt(flattenedThenHalved, 0, 0, 0)) < 0.45f);
    }

    private static int single(int colour, VoxelModifier modifier) {
        VoxelMesh mesh = mesh(0, 0, 0, colour);
        apply(mesh, modifier);
        return colourAt(mesh, 0, 0, 0);
    }

    private static void apply(VoxelMesh mesh, VoxelModifier modifier) {
        // Each single modifier is wrapped as an enabled instance.
        VoxelModifiers.apply(mesh, List.of(new VoxelModifierInstance(modifier, true)), 7);
    }

    /** A mesh from (x, y, z, colour) quadruples. */
    private static VoxelMesh mesh(int... layout) {
        VoxelMesh mesh = new VoxelMesh(Neighbourhood.Calculations.CARDINAL);
        // The layout length must be a multiple of four, one quadruple per voxel.
        for (int i = 0; i < layout.length; i += 4) {
            mesh.setVoxelWithoutNeighbours(layout[i], layout[i + 1], layout[i + 2], layout[i + 3]);
        }
        // Neighbour bits are recomputed once after all voxels are placed.
        mesh.recalculateNeighbour(Neighbourhood.Calculations.CARDINAL);
        return mesh;
    }

    private static VoxelMesh box(int colour, int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
        VoxelMesh mesh = new VoxelMesh(Neighbourhood.Calculations.CARDINAL);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    mesh.setVoxelWithoutNeighbours(x, y, z, colour);
                }
            }
        }
        // Recalculating after the loop gives box voxels their cardinal neighbour bits.
        mesh.recalculateNeighbour(Neighbourhood.Calculations.CARDINAL);
        return mesh;
    }

    private static int colourAt(VoxelMesh mesh, int x, int y, int z) {
        // The helper compares only the packed colour of the stored voxel value.
        return VoxelMesh.getVoxelPackedColour(mesh.getVoxelAt(x, y, z));
    }

    private static float lightness(int colour) {
        // Index 0 of the Oklab triple is the lightness channel.
        return ColorOklab.fromSrgb(colour)[0];
    }
}
