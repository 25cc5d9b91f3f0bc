package pribevo.ots.core.block.modifiers;

/**
 * Per-modifier UI state wrapping a {@link BlockModifier}. The modifier is
 * retained even when {@link #enabled()} is {@code false}.
 *
 * @param modifier the actual modifier implementation
 * @param enabled  whether this modifier runs in the pipeline
 * @param expanded whether the panel shows its parameter rows
 */
public record BlockModifierInstance(
        BlockModifier modifier,
        boolean enabled,
        boolean expanded
) {}
