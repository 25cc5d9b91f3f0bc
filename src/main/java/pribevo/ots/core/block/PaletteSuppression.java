package pribevo.ots.core.block;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import pribevo.ots.core.common.ColorOklab;

/**
 * Decides which palette blocks are suppressed at a given texture noise weight.
 *
 * Each block gets a threshold weight from its colour, face spread and texture noise compared
 * with the other blocks of the palette. The thresholds do not depend on the weight itself, so
 * the suppression order is fixed and a higher weight only ever suppresses more.
 */
public final class PaletteSuppression {
    private static final int FACE_COUNT = 6;

    private PaletteSuppression() {
    }

    public static Set<Integer> at(BlockAtlas atlas, List<Integer> blockPalette, float noiseWeight) {
        // With no weight nothing is suppressed, so building the curve is skipped.
        if (noiseWeight <= 0.0f) {
            return Set.of();
        }
        return curveOf(atlas, blockPalette).suppressedAt(noiseWeight);
    }

    /// The suppression schedule of `blockPalette`: every block that can be suppressed,
    /// sorted by the weight at which it is.
    public static SuppressionCurve curveOf(BlockAtlas atlas, List<Integer> blockPalette) {
        List<Integer> ids = new ArrayList<>();
        List<BlockData> blocks = new ArrayList<>();
        for (int candidateId : blockPalette) {
            Optional<BlockData> candidate = atlas.getBlockData(candidateId);
            if (candidate.isPresent()) {
                ids.add(candidateId);
                blocks.add(candidate.get());
            }
        }
        int count = ids.size();

        float[] meanL = new float[count];
        float[] meanA = new float[count];
        float[] meanB = new float[count];
        float[] spread = new float[count];
        float[] noise = new float[count];
        for (int i = 0; i < count; i++) {
            fill(blocks.get(i), i, meanL, meanA, meanB, spread, noise);
        }

        int[] curveIds = new int[count];
        float[] curveThresholds = new float[count];
        int found = 0;
        for (int i = 0; i < count; i++) {
            float threshold = thresholdFor(i, count, meanL, meanA, meanB, spread, noise);
            // Blocks that are never suppressed are left out, so the curve can be shorter than the
            // palette; paletteSize still records the full count.
            if (threshold < Float.POSITIVE_INFINITY) {
                curveIds[found] = ids.get(i);
                curveThresholds[found] = threshold;
                found++;
            }
        }
        sortByThreshold(curveIds, curveThresholds, found);
        return SuppressionCurve.of(Arrays.copyOf(curveIds, found), Arrays.copyOf(curveThresholds, found), count);
    }

    /// The smallest weight at which block `i` is suppressed, or infinity when it never is.
    /// A block with a negative gap to any other block is never suppressed.
    private static float thresholdFor(int i, int count, float[] meanL, float[] meanA, float[] meanB, float[] spread, float[] noise) {
        float lowest = Float.POSITIVE_INFINITY;
        for (int j = 0; j < count; j++) {
            if (j == i) {
                continue;
            }
            float dl = meanL[j] - meanL[i];
            float da = meanA[j] - meanA[i];
            float db = meanB[j] - meanB[i];
            // gap is how much nearer block i's colour lies to itself than block j's, less j's face
            // spread advantage; noise growth that outweighs it at weight gap / slope lets j win.
            float gap = dl * dl + da * da + db * db + spread[j] - spread[i];
            // A negative gap to any block returns at once and wins over any finite threshold from
            // other blocks.
            if (gap < 0) {
                return Float.POSITIVE_INFINITY;
            }
            float slope = noise[i] - noise[j];
            // Only blocks noisier than j can lose to j as the weight rises; zero or negative slope
            // never crosses.
            if (slope > 0) {
                // For example a gap of 0.02 and slope 0.01 gives a threshold of 2.
                lowest = Math.min(lowest, gap / slope);
            }
        }
        return lowest;
    }

    /**
     * Insertion sort keeps ids and thresholds paired; equal thresholds keep palette order.
     */
    private static void sortByThreshold(int[] ids, float[] thresholds, int count) {
        for (int i = 1; i < count; i++) {
            int id = ids[i];
            float threshold = thresholds[i];
            int j = i - 1;
            while (j >= 0 && thresholds[j] > threshold) {
                ids[j + 1] = ids[j];
                thresholds[j + 1] = thresholds[j];
                j--;
            }
            ids[j + 1] = id;
            thresholds[j + 1] = threshold;
        }
    }

    private static void fill(BlockData block, int index, float[] meanL, float[] meanA, float[] meanB, float[] spread, float[] noise) {
        int[] colours = {
                block.north(), block.south(), block.up(),
                block.down(), block.east(), block.west()
        };
        float[][] lab = new float[FACE_COUNT][];
        for (int face = 0; face < FACE_COUNT; face++) {
            lab[face] = ColorOklab.fromSrgb(colours[face]);
            // Relies on the meanL, meanA and meanB slots starting at zero, as fresh arrays do.
            meanL[index] += lab[face][0];
            meanA[index] += lab[face][1];
            meanB[index] += lab[face][2];
        }
        meanL[index] /= FACE_COUNT;
        meanA[index] /= FACE_COUNT;
        meanB[index] /= FACE_COUNT;

        for (int face = 0; face < FACE_COUNT; face++) {
            float dl = lab[face][0] - meanL[index];
            float da = lab[face][1] - meanA[index];
            float db = lab[face][2] - meanB[index];
            // spread is the mean squared Oklab distance of faces from the block's mean colour.
            spread[index] += dl * dl + da * da + db * db;
        }
        spread[index] /= FACE_COUNT;

        FaceDeviation deviation = block.deviation();
        float[] deviations = {
                deviation.north(), deviation.south(), deviation.up(),
                deviation.down(), deviation.east(), deviation.west()
        };
        for (float face : deviations) {
            // noise is the mean squared face deviation, without the weight.
            noise[index] += face * face;
        }
        noise[index] /= FACE_COUNT;
    }

}
