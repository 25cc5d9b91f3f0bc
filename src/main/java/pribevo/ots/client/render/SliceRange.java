package pribevo.ots.client.render;

import pribevo.ots.client.scene.SliceSettings;
import pribevo.ots.core.common.Neighbourhood;

/** Inclusive object-local Y band to render. */
public record SliceRange(int minY, int maxY) {
    /**
     * Both ends are inclusive, so contains holds for every int value.
     */
    public static final SliceRange UNBOUNDED = new SliceRange(Integer.MIN_VALUE, Integer.MAX_VALUE);

    public static SliceRange from(final SliceSettings settings) {
        return switch (settings.mode()) {
            case OFF -> UNBOUNDED;
            // This keeps exactly one layer. For example, layer 5 gives the range 5..5.
            case LAYER_ONLY -> new SliceRange(settings.layer(), settings.layer());
            case LAYER_AND_BELOW -> new SliceRange(Integer.MIN_VALUE, settings.layer());
            case LAYER_AND_ABOVE -> new SliceRange(settings.layer(), Integer.MAX_VALUE);
        };
    }

    public boolean contains(final int y) {
        return y >= this.minY && y <= this.maxY;
    }

    /**
     * Clears the up and down neighbour bits of a cell lying on the band's top or bottom
     * edge, so faces exposed by the cut are no longer treated as occluded.
     */
    public long occludingNeighbours(final long neighbourMask, final int y) {
        long result = neighbourMask;
        // A single-layer range hits both branches, so both its top and bottom faces become
        // visible.
        if (y == this.maxY) {
            result &= ~(1L << Neighbourhood.Bit.ZPZ.bit());
        }
        if (y == this.minY) {
            result &= ~(1L << Neighbourhood.Bit.ZNZ.bit());
        }
        return result;
    }
}
