package pribevo.ots.core.voxel;

import pribevo.ots.core.common.ColorOklab;

/**
 * How {@link VoxelBlender} resolves more than one texel mapping to the same cell.
 *
 * <p>
 * A blend mode is a fold over {@code (cell, sample)} arrivals and nothing else. It may
 * depend on arrival order ({@link #REPLACE} does).
 */
public enum VoxelBlendMode {
    /** The cell takes the colour written last. */
    REPLACE("Replace"),
    /** Mean of every contribution, so a cell's colour does not depend on triangle order. */
    AVERAGE("Average"),
    /** Per-channel maximum — keeps highlights at the cost of hue in two-colour cells. */
    LIGHTEN("Lighten (per channel)"),
    /** Per-channel minimum — keeps shadows at the cost of hue in two-colour cells. */
    DARKEN("Darken (per channel)"),
    /** Whole-colour selection by higher OKLab perceived lightness. */
    LIGHTEST("Lightest colour"),
    /** Whole-colour selection by lower OKLab perceived lightness. */
    DARKEST("Darkest colour");

    private final String displayName;

    VoxelBlendMode(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    /** Whether this mode averages, which needs contribution counts instead of {@link #fold}. */
    public boolean isMean() {
        return this == AVERAGE;
    }

    /**
     * Folds one incoming contribution into the accumulator at {@code index}.
     *
     * <p>Not defined for {@link #AVERAGE}, which needs a count: the blender accumulates a
     * sum instead, which composes across buffers where a pairwise mean does not.
     */
    public void fold(float[] red, float[] green, float[] blue, int index, float r, float g, float b) {
        switch (this) {
            case REPLACE -> {
                red[index] = r;
                green[index] = g;
                blue[index] = b;
            }
            // This throws instead of folding, so a caller that skips the isMean() check fails
            // loudly rather than blending wrongly.
            case AVERAGE -> throw new IllegalStateException("AVERAGE has no pairwise fold; callers must check isMean().");
            case LIGHTEN -> {
                // Each channel is chosen on its own, so the result can be a colour that no sample
                // had.
                red[index] = Math.max(red[index], r);
                green[index] = Math.max(green[index], g);
                blue[index] = Math.max(blue[index], b);
            }
            case DARKEN -> {
                red[index] = Math.min(red[index], r);
                green[index] = Math.min(green[index], g);
                blue[index] = Math.min(blue[index], b);
            }
            case LIGHTEST -> {
                // A strict comparison keeps the first arrival when lightness ties, so ties depend
                // on order.
                if (lightness(r, g, b) > lightness(red[index], green[index], blue[index])) {
                    red[index] = r;
                    green[index] = g;
                    blue[index] = b;
                }
            }
            case DARKEST -> {
                if (lightness(r, g, b) < lightness(red[index], green[index], blue[index])) {
                    red[index] = r;
                    green[index] = g;
                    blue[index] = b;
                }
            }
        }
    }

    private static float lightness(float r, float g, float b) {
        // The channels passed in are linear light, matching what VoxelBlender accumulates.
        return ColorOklab.lightnessOfLinear(r, g, b);
    }
}
