package pribevo.ots.client.scene;

/**
 * How the slice viewer cuts an object at its layer. Saved by name, so constants must not be
 * renamed.
 */
public enum SliceMode {
    OFF,
    LAYER_ONLY,
    LAYER_AND_BELOW,
    LAYER_AND_ABOVE;

    /**
     * The label is display text only; the constant name is what gets saved, so labels may change
     * freely.
     */
    public String label() {
        // The switch has no default, so adding a constant without a label fails to compile.
        return switch (this) {
            case OFF -> "Off";
            case LAYER_ONLY -> "Layer Only";
            case LAYER_AND_BELOW -> "Layer and Below";
            case LAYER_AND_ABOVE -> "Layer and Above";
        };
    }
}
