package pribevo.ots.client.ui;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/** Resolves block identifiers to item icons. */
public final class BlockIcons {
    private BlockIcons() {
    }

    /**
     * The item stack for the block named {@code blockName}, or {@link ItemStack#EMPTY} when the
     * id doesn't parse.
     */
    public static ItemStack forBlockName(String blockName) {
        // tryParse returns null rather than throwing on a malformed id.
        final Identifier id = Identifier.tryParse(blockName);
        if (id == null) {
            return ItemStack.EMPTY;
        }
        final Block block = BuiltInRegistries.BLOCK.getValue(id);
        return new ItemStack(block);
    }
}
