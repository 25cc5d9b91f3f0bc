package pribevo.ots.core.voxel.modifiers;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrays;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pribevo.ots.core.common.ColorOklab;
import pribevo.ots.core.voxel.VoxelMesh;

/**
 * Median cut in Oklab: the colour space is split into count boxes, each at the voxel-weighted
 * median of its widest axis, and every voxel takes the mean colour of its box. It uses no seed.
 */
public record MedianCutModifier(int count) implements VoxelModifier {
    public static MedianCutModifier defaults() {
        return new MedianCutModifier(16);
    }

    /**
     * An empty mesh gives no boxes and changes nothing. A count of 1 or less keeps the single
     * starting box, so every voxel takes the overall mean colour.
     */
    public void apply(VoxelMesh mesh) {
        // Boxes hold distinct colours weighted by how many voxels carry them.
        Int2IntOpenHashMap weights = new Int2IntOpenHashMap();
        LongIterator values = mesh.voxels().values().iterator();
        while (values.hasNext()) {
            weights.addTo(VoxelMesh.getVoxelPackedColour(values.nextLong()), 1);
        }
        // Sorted so the boxes, and so the result, do not depend on the hash map's order.
        int[] colours = weights.keySet().toIntArray();
        Arrays.sort(colours);
        float[][] labs = new float[colours.length][];
        for (int i = 0; i < colours.length; i++) {
            labs[i] = ColorOklab.fromSrgb(colours[i]);
        }

        // A box is a range [from, to) of the order array, which is re-sorted piece by piece as
        // boxes split.
        int[] order = new int[colours.length];
        Arrays.setAll(order, i -> i);
        List<int[]> boxes = new ArrayList<>();
        if (colours.length > 0) {
            boxes.add(new int[] { 0, colours.length });
        }
        // Each pass splits one box. The loop stops at count boxes, or sooner once every box holds
        // one colour, as when the mesh has fewer distinct colours than count.
        while (boxes.size() < count) {
            int widestBox = -1;
            int widestAxis = 0;
            // Starting below zero lets a box with a span of 0 on every axis still be chosen, as
            // long as it holds two colours.
            float widestRange = -1.0f;
            for (int b = 0; b < boxes.size(); b++) {
                int[] box = boxes.get(b);
                // A box of one colour cannot be split.
                if (box[1] - box[0] < 2) {
                    continue;
                }
                for (int axis = 0; axis < 3; axis++) {
                    float range = range(order, box, labs, axis);
                    if (range > widestRange) {
                        widestRange = range;
                        widestBox = b;
                        widestAxis = axis;
                    }
                }
            }
            if (widestBox < 0) {
                break;
            }
            int[] box = boxes.get(widestBox);
            int axis = widestAxis;
            // Ties on the axis fall back to the colour index, so the order is fully fixed.
            IntArrays.mergeSort(order, box[0], box[1], (p, q) -> {
                int byAxis = Float.compare(labs[p][axis], labs[q][axis]);
                return byAxis != 0 ? byAxis : Integer.compare(p, q);
            });
            // The split always falls strictly inside the box, so neither half is empty and each
            // pass adds exactly one box.
            int split = medianSplit(order, box, colours, weights);
            boxes.set(widestBox, new int[] { box[0], split });
            boxes.add(new int[] { split, box[1] });
        }

        Int2IntOpenHashMap mapped = new Int2IntOpenHashMap(colours.length);
        for (int[] box : boxes) {
            int boxColour = meanColour(order, box, colours, labs, weights);
            for (int i = box[0]; i < box[1]; i++) {
                mapped.put(colours[order[i]], boxColour);
            }
        }
        // Only values change, which the entry-set iteration allows.
        for (Long2LongMap.Entry entry : mesh.voxels().long2LongEntrySet()) {
            mesh.setVoxelColour(entry.getLongKey(), mapped.get(VoxelMesh.getVoxelPackedColour(entry.getLongValue())));
        }
    }

    private static float range(int[] order, int[] box, float[][] labs, int axis) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (int i = box[0]; i < box[1]; i++) {
            min = Math.min(min, labs[order[i]][axis]);
            max = Math.max(max, labs[order[i]][axis]);
        }
        return max - min;
    }

    /**
     * The first index at which the voxels before it reach half the box's weight, kept inside the
     * box so both halves hold at least one colour.
     */
    private static int medianSplit(int[] order, int[] box, int[] colours, Int2IntOpenHashMap weights) {
        long total = 0;
        for (int i = box[0]; i < box[1]; i++) {
            total += weights.get(colours[order[i]]);
        }
        long running = 0;
        int split = box[0] + 1;
        // Stopping one short of the end leaves at least one colour for the upper half. Weights 5,
        // 1, 1 (total 7) split after the first colour, since 5 * 2 >= 7. Weights 1, 1, 5 never
        // reach half and split before the last.
        for (int i = box[0]; i < box[1] - 1; i++) {
            running += weights.get(colours[order[i]]);
            split = i + 1;
            // Doubling the running weight compares it with half the total without rounding. Longs
            // keep large voxel counts from overflowing.
            if (running * 2 >= total) {
                break;
            }
        }
        return split;
    }

    private static int meanColour(int[] order, int[] box, int[] colours, float[][] labs, Int2IntOpenHashMap weights) {
        // A box of one colour keeps that colour exactly rather than a round trip through Oklab.
        if (box[1] - box[0] == 1) {
            return colours[order[box[0]]];
        }
        float[] sum = new float[3];
        long total = 0;
        for (int i = box[0]; i < box[1]; i++) {
            int weight = weights.get(colours[order[i]]);
            float[] lab = labs[order[i]];
            for (int axis = 0; axis < 3; axis++) {
                sum[axis] += lab[axis] * weight;
            }
            total += weight;
        }
        // total is at least 2 here, because the box holds two or more colours and each is carried
        // by at least one voxel.
        return ColorOklab.toSrgb(sum[0] / total, sum[1] / total, sum[2] / total);
    }
}
