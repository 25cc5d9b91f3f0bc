/*
 * Nearest-neighbour index over block colours, used to find the uniform palette block closest to a
 * target colour. build converts each candidate's sRGB colour to Oklab and adds a fourth
 * coordinate, the deviation scaled by the square root of the noise weight, then arranges the
 * points as a balanced 4-d tree. nearest walks the tree, scoring each point by squared Oklab
 * distance plus the square of that fourth coordinate, so noisier blocks cost more. Nodes are point
 * indices, with children held in parallel left and right arrays.
 */
package pribevo.ots.core.block;

import java.util.Arrays;
import java.util.List;

import pribevo.ots.core.common.ColorOklab;

public final class ColourKdTree {
    private final float[] pointL;
    private final float[] pointA;
    private final float[] pointB;
    private final float[] pointNoise;
    private final int[] blockId;
    /**
     * Child point index for each node, or -1 when that child is absent.
     */
    private final int[] left;
    private final int[] right;
    private final int root;

    public record Candidate(int colour, float deviation, int blockId) {
    }

    public record Nearest(int blockId, float distanceSquared) {
    }

    private ColourKdTree(float[] pointL, float[] pointA, float[] pointB, float[] pointNoise, int[] blockId,
                         int[] left, int[] right, int root) {
        this.pointL = pointL;
        this.pointA = pointA;
        this.pointB = pointB;
        this.pointNoise = pointNoise;
        this.blockId = blockId;
        this.left = left;
        this.right = right;
        this.root = root;
    }

    public static ColourKdTree build(List<Candidate> candidates, float noiseWeight) {
        int n = candidates.size();
        float[] pointL = new float[n];
        float[] pointA = new float[n];
        float[] pointB = new float[n];
        float[] pointNoise = new float[n];
        int[] blockId = new int[n];
        int[] left = new int[n];
        int[] right = new int[n];

        // Clamping at zero keeps the square root defined; squaring this scale in search gives back
        // noiseWeight times deviation squared.
        float noiseScale = (float) Math.sqrt(Math.max(0.0f, noiseWeight));
        for (int i = 0; i < n; i++) {
            Candidate candidate = candidates.get(i);
            float[] lab = ColorOklab.fromSrgb(candidate.colour());
            pointL[i] = lab[0];
            pointA[i] = lab[1];
            pointB[i] = lab[2];
            pointNoise[i] = noiseScale * candidate.deviation();
            blockId[i] = candidate.blockId();
        }

        Integer[] indices = new Integer[n];
        for (int i = 0; i < n; i++) {
            indices[i] = i;
        }
        // An empty candidate list leaves root at -1, which makes nearest return null.
        int root = n == 0 ? -1 : buildRecursive(pointL, pointA, pointB, pointNoise, left, right, indices, 0, n, 0);
        return new ColourKdTree(pointL, pointA, pointB, pointNoise, blockId, left, right, root);
    }

    public Nearest nearest(int colour) {
        return nearest(ColorOklab.fromSrgb(colour));
    }

    public Nearest nearest(float[] targetLab) {
        if (root < 0) {
            return null;
        }
        // Single-element arrays let the recursive search update the best match in place.
        int[] bestIndex = {root};
        float[] bestDistance = {Float.MAX_VALUE};
        search(root, targetLab[0], targetLab[1], targetLab[2], 0, bestIndex, bestDistance);
        return new Nearest(blockId[bestIndex[0]], bestDistance[0]);
    }

    private static int buildRecursive(float[] pointL, float[] pointA, float[] pointB, float[] pointNoise, int[] left,
                                      int[] right, Integer[] indices, int from, int to, int depth) {
        if (from >= to) {
            return -1;
        }
        // Split axes cycle through L, a, b and noise by depth.
        int axis = depth % 4;
        Arrays.sort(indices, from, to, (a, b) -> Float
                .compare(axisValue(pointL, pointA, pointB, pointNoise, a, axis),
                        axisValue(pointL, pointA, pointB, pointNoise, b, axis)));
        // The median after sorting becomes the node, so each subtree holds about half the points
        // and depth stays near log2(n).
        int mid = from + (to - from) / 2;
        int nodeIndex = indices[mid];
        left[nodeIndex] = buildRecursive(pointL, pointA, pointB, pointNoise, left, right, indices, from, mid, depth + 1);
        right[nodeIndex] = buildRecursive(pointL, pointA, pointB, pointNoise, left, right, indices, mid + 1, to,
                depth + 1);
        return nodeIndex;
    }

    private static float axisValue(float[] pointL, float[] pointA, float[] pointB, float[] pointNoise, int index,
                                   int axis) {
        return switch (axis) {
            case 0 -> pointL[index];
            case 1 -> pointA[index];
            case 2 -> pointB[index];
            default -> pointNoise[index];
        };
    }

    private void search(int node, float targetL, float targetA, float targetB, int depth, int[] bestIndex,
                        float[] bestDistance) {
        if (node < 0) {
            return;
        }
        float dl = pointL[node] - targetL;
        float da = pointA[node] - targetA;
        float db = pointB[node] - targetB;
        // The target has no noise coordinate of its own, so the point's noise counts in full.
        float dn = pointNoise[node];
        float distance = dl * dl + da * da + db * db + dn * dn;
        if (distance < bestDistance[0]) {
            bestDistance[0] = distance;
            bestIndex[0] = node;
        }

        int axis = depth % 4;
        float pointAxis = axisValue(pointL, pointA, pointB, pointNoise, node, axis);
        float targetAxis = switch (axis) {
            case 0 -> targetL;
            case 1 -> targetA;
            case 2 -> targetB;
            // The target's noise coordinate is taken as 0.
            default -> 0.0f;
        };
        float diff = targetAxis - pointAxis;
        int near = diff < 0 ? left[node] : right[node];
        int far = diff < 0 ? right[node] : left[node];
        search(near, targetL, targetA, targetB, depth + 1, bestIndex, bestDistance);
        // The squared gap to the splitting plane is a lower bound on the distance to any point
        // beyond it, so the far side is searched only when it could beat the current best.
        if (diff * diff <= bestDistance[0]) {
            search(far, targetL, targetA, targetB, depth + 1, bestIndex, bestDistance);
        }
    }
}
