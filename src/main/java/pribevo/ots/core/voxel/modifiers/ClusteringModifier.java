package pribevo.ots.core.voxel.modifiers;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.Arrays;
import java.util.Random;

import pribevo.ots.core.common.ColorOklab;
import pribevo.ots.core.voxel.VoxelMesh;

/**
 * k-means over the mesh's colours in Oklab: every voxel takes the centre of the cluster its colour
 * falls in. The first centres are drawn from the seed.
 */
public record ClusteringModifier(int clusters, int iterations) implements VoxelModifier {
    public static ClusteringModifier defaults() {
        return new ClusteringModifier(8, 8);
    }

    public void apply(VoxelMesh mesh, int seed) {
        // The work runs over distinct colours weighted by how many voxels carry them, which is far
        // fewer points than voxels.
        Int2IntOpenHashMap counts = new Int2IntOpenHashMap();
        LongIterator values = mesh.voxels().values().iterator();
        while (values.hasNext()) {
            counts.addTo(VoxelMesh.getVoxelPackedColour(values.nextLong()), 1);
        }
        // Sorted so the seeded draws below see the colours in an order that does not depend on
        // the hash map.
        int[] colours = counts.keySet().toIntArray();
        Arrays.sort(colours);
        int n = colours.length;
        // clusters below 1 counts as 1, and k never exceeds the number of distinct colours; k is 0
        // only when the mesh has no voxels.
        int k = Math.min(Math.max(clusters, 1), n);
        if (k == 0) {
            return;
        }
        float[][] points = new float[n][];
        int[] weights = new int[n];
        for (int i = 0; i < n; i++) {
            points[i] = ColorOklab.fromSrgb(colours[i]);
            weights[i] = counts.get(colours[i]);
        }

        // Example: seed -1 becomes 4294967295, so the Random seed is never negative.
        float[][] centres = initialCentres(points, weights, k, new Random(Integer.toUnsignedLong(seed)));
        int[] assignment = new int[n];
        // At least one round runs, even when iterations is 0 or negative.
        for (int round = 0; round < Math.max(iterations, 1); round++) {
            for (int i = 0; i < n; i++) {
                assignment[i] = nearest(centres, points[i]);
            }
            // Each centre moves to the voxel-weighted mean of its colours; a centre left with no
            // colours stays where it was.
            float[][] sums = new float[k][3];
            long[] totals = new long[k];
            for (int i = 0; i < n; i++) {
                int c = assignment[i];
                for (int axis = 0; axis < 3; axis++) {
                    sums[c][axis] += points[i][axis] * weights[i];
                }
                totals[c] += weights[i];
            }
            for (int c = 0; c < k; c++) {
                if (totals[c] > 0) {
                    // A fresh array is needed: the initial centres are the arrays in points, and
                    // points must not change.
                    centres[c] = new float[] { sums[c][0] / totals[c], sums[c][1] / totals[c], sums[c][2] / totals[c] };
                }
            }
        }

        // The last move can leave a colour nearer another centre, so it is assigned once more.
        int[] centreColours = new int[k];
        for (int c = 0; c < k; c++) {
            centreColours[c] = ColorOklab.toSrgb(centres[c][0], centres[c][1], centres[c][2]);
        }
        Int2IntOpenHashMap mapped = new Int2IntOpenHashMap(n);
        for (int i = 0; i < n; i++) {
            // Each distinct colour is mapped once, so the voxel loop below is only a lookup.
            mapped.put(colours[i], centreColours[nearest(centres, points[i])]);
        }
        // Only values change, which the entry-set iteration allows.
        for (Long2LongMap.Entry entry : mesh.voxels().long2LongEntrySet()) {
            // Every voxel colour is a key of mapped, since mapped was built from these same
            // voxels.
            mesh.setVoxelColour(entry.getLongKey(), mapped.get(VoxelMesh.getVoxelPackedColour(entry.getLongValue())));
        }
    }

    /**
     * k-means++ seeding: each further centre is drawn with odds proportional to its weight times
     * its squared distance from the nearest centre so far, which spreads the centres out.
     */
    private static float[][] initialCentres(float[][] points, int[] weights, int k, Random random) {
        int n = points.length;
        float[][] centres = new float[k][];
        double[] nearestDistance = new double[n];
        // MAX_VALUE until the first centre is chosen, so min() takes the first real distance.
        Arrays.fill(nearestDistance, Double.MAX_VALUE);
        // The first centre is drawn by voxel weight alone.
        double[] odds = Arrays.stream(weights).asDoubleStream().toArray();
        for (int c = 0; c < k; c++) {
            int chosen = draw(odds, random);
            centres[c] = points[chosen];
            for (int i = 0; i < n; i++) {
                nearestDistance[i] = Math.min(nearestDistance[i], ColorOklab.distanceSquared(points[i], points[chosen]));
                // A chosen colour is at distance 0 from itself and so gets odds 0.
                odds[i] = weights[i] * nearestDistance[i];
            }
        }
        return centres;
    }

    /** Picks an index with probability proportional to its odds. */
    private static int draw(double[] odds, Random random) {
        double total = 0.0;
        for (double value : odds) {
            total += value;
        }
        // k never exceeds the number of distinct colours, so some colour not yet chosen has
        // positive odds and total is above zero.
        double target = random.nextDouble() * total;
        int last = 0;
        for (int i = 0; i < odds.length; i++) {
            // Entries with zero odds can neither be drawn nor become the fallback index.
            if (odds[i] <= 0.0) {
                continue;
            }
            last = i;
            target -= odds[i];
            // Example: odds {2, 0, 3} and target 2.5: after index 0 it is 0.5, and index 2 takes
            // it below zero, so index 2 is drawn.
            if (target < 0.0) {
                return i;
            }
        }
        // Rounding can leave target just above the sum; the last index with odds then wins.
        return last;
    }

    private static int nearest(float[][] centres, float[] point) {
        // On a tie the lower centre index wins.
        int best = 0;
        float bestDistance = Float.MAX_VALUE;
        for (int c = 0; c < centres.length; c++) {
            float distance = ColorOklab.distanceSquared(centres[c], point);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = c;
            }
        }
        return best;
    }
}
