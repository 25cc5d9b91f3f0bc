package pribevo.ots.core.mesh;

/** How texture coordinates outside 0..1 map into the texture. */
public enum TextureWrapping {
    REPEAT,
    CLAMP;

    /** Wraps texel index {@code i} into {@code 0..size-1}. */
    int wrap(int i, int size) {
        // floorMod rather than %, so -1 wraps to size - 1. size must be positive for either mode.
        return this == REPEAT ? Math.floorMod(i, size) : Math.clamp(i, 0, size - 1);
    }
}
