package pribevo.ots.core.block;

/**
 * The per-face colour deviation of a block type. A value of zero means a face shows no
 * texture variation.
 */
public record FaceDeviation(float north, float south, float up, float down, float east, float west) {
    /**
     * Zero on all faces: a block with no texture penalty.
     */
    public static final FaceDeviation NONE = uniform(0.0f);

    public static FaceDeviation uniform(float deviation) {
        return new FaceDeviation(deviation, deviation, deviation, deviation, deviation, deviation);
    }

    public boolean isUniform() {
        // Exact float equality; blocks that are uniform here go into the kd-tree instead of the
        // per-face scan.
        return north == south && north == up && north == down && north == east && north == west;
    }
}
