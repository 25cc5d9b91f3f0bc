// Stand-in for Minecraft's ItemStack: a count of one item (here, a block).
package net.minecraft.world.item;

import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Blocks.AIR, 0);

    private final ItemLike item;
    private int count;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item;
        this.count = count;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.item == b.item;
    }

    public ItemLike getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }

    public void shrink(int amount) {
        count -= amount;
    }

    public boolean isEmpty() {
        return item == Blocks.AIR || count <= 0;
    }

    /**
     * Always true here, ignoring the flags, where Minecraft checks the item's required features.
     */
    public boolean isItemEnabled(FeatureFlagSet enabledFeatures) {
        return true;
    }
}
