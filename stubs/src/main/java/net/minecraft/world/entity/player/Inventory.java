// Stand-in for Minecraft's Inventory: 36 slots, 0 to 8 the hotbar, one of them selected.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    private final ItemStack[] items = new ItemStack[36];
    private int selected;

    public Inventory() {
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < 9;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    public ItemStack getSelectedItem() {
        return items[selected];
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        selected = slot;
    }

    /** The first slot holding the same item, or -1. */
    public int findSlotMatchingItem(ItemStack stack) {
        for (int i = 0; i < items.length; i++) {
            if (!items[i].isEmpty() && ItemStack.isSameItemSameComponents(items[i], stack)) return i;
        }
        return -1;
    }

    /** The first empty hotbar slot from the selected one on, else the selected slot. */
    public int getSuitableHotbarSlot() {
        for (int i = 0; i < 9; i++) {
            int slot = (selected + i) % 9;
            if (items[slot].isEmpty()) return slot;
        }
        return selected;
    }

    /** Puts {@code stack} into a suitable hotbar slot and selects it. */
    public void addAndPickItem(ItemStack stack) {
        selected = getSuitableHotbarSlot();
        // This overwrites whatever the slot held; Minecraft's first reuses a matching slot and
        // moves the old stack aside.
        items[selected] = stack;
    }
}
