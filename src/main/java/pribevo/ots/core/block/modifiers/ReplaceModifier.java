package pribevo.ots.core.block.modifiers;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import pribevo.ots.core.block.BlockAtlas;
import pribevo.ots.core.block.BlockMesh;

/**
 * Replaces every occurrence of {@link #fromBlockName()} in the mesh with
 * {@link #toBlockName()}.
 *
 * @param fromBlockName the block to be replaced
 * @param toBlockName   the replacement block
 */
public record ReplaceModifier(
        String fromBlockName,
        String toBlockName
) implements BlockModifier {

    public static ReplaceModifier defaults() {
        return new ReplaceModifier("", "");
    }

    /**
     * Returns an error message naming the first unknown block, and leaves the mesh untouched in
     * that case.
     */
    public Optional<String> apply(BlockMesh mesh, BlockAtlas atlas) {
        // The defaults use empty names, so a freshly created modifier fails here until both names
        // are set.
        OptionalInt fromId = atlas.getBlockId(fromBlockName);
        if (fromId.isEmpty()) {
            return Optional.of("Unknown block '" + fromBlockName + "'");
        }
        // Both names are checked before any block changes, so a bad target never leaves the mesh
        // half replaced.
        OptionalInt toId = atlas.getBlockId(toBlockName);
        if (toId.isEmpty()) {
            return Optional.of("Unknown block '" + toBlockName + "'");
        }

        // Collect first, mutate after, so the map isn't changed while iterating.
        List<Long> hashes = new ArrayList<>();
        for (var entry : mesh.blocks().long2LongEntrySet()) {
            if (BlockMesh.getBlockId(entry.getLongValue()) == fromId.getAsInt()) {
                hashes.add(entry.getLongKey());
            }
        }
        // When both names map to the same id, this rewrites each block with its current id.
        for (long hash : hashes) {
            mesh.setBlockId(hash, toId.getAsInt());
        }
        return Optional.empty();
    }
}
