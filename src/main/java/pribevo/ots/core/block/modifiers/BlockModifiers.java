package pribevo.ots.core.block.modifiers;

import java.util.List;
import java.util.Optional;

import pribevo.ots.core.block.BlockAtlas;
import pribevo.ots.core.block.BlockMesh;

/**
 * Runs a list of {@link BlockModifierInstance}s against a {@link BlockMesh}.
 * Disabled entries are skipped; the first modifier to return an error short-circuits.
 */
public final class BlockModifiers {

    private BlockModifiers() {}

    /**
     * Returns the first error message, or empty when every enabled modifier succeeded. Modifiers
     * run in list order, each seeing the mesh as changed by the earlier ones.
     */
    public static Optional<String> apply(BlockMesh mesh, BlockAtlas atlas, List<BlockModifierInstance> modifiers) {
        for (BlockModifierInstance instance : modifiers) {
            if (!instance.enabled()) continue;
            // The sealed interface makes this switch exhaustive, so a new permitted modifier type
            // fails to compile until handled here.
            switch (instance.modifier()) {
                case ReplaceModifier replace -> {
                    Optional<String> error = replace.apply(mesh, atlas);
                    if (error.isPresent()) return error;
                }
            }
        }
        return Optional.empty();
    }
}
