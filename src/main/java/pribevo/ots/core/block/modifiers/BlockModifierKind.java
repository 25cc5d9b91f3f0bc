/*
 * Lists the modifier kinds, each mapped to a display label and a modifier with default parameters.
 */
package pribevo.ots.core.block.modifiers;

public enum BlockModifierKind {
    REPLACE;

    public String label() {
        return switch (this) {
            case REPLACE -> "Replace";
        };
    }

    public BlockModifier createDefault() {
        return switch (this) {
            case REPLACE -> ReplaceModifier.defaults();
        };
    }
}
