package pribevo.ots.core.block.modifiers;

/**
 * A modifier applied to a block mesh, typically by changing block ids.
 * Each modifier kind is one record carrying its own parameters.
 */
public sealed interface BlockModifier permits ReplaceModifier {}
