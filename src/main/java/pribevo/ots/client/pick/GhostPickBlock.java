package pribevo.ots.client.pick;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * Puts the item for a ghost block into the player's main hand, like vanilla pick-block.
 */
public final class GhostPickBlock {
    // Menu slot index of the first hotbar slot in the player inventory menu
    private static final int HOTBAR_MENU_SLOT = 36;

    private GhostPickBlock() {
    }

    public static boolean tryPick(Minecraft minecraft) {
        Optional<GhostBlockHit> hit = GhostBlockTarget.current();
        if (hit.isEmpty()) {
            return false;
        }

        pick(minecraft, hit.get());
        return true;
    }

    public static boolean pick(Minecraft minecraft, GhostBlockHit hit) {
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.gameMode == null) {
            return false;
        }

        ItemStack stack = itemFor(hit);
        if (stack.isEmpty()) {
            return false;
        }

        pickIntoHand(minecraft, player, stack);
        // Success means the selected stack now matches. This can fail if nothing was found and the
        // player is not in creative, or the swap was skipped.
        return ItemStack.isSameItemSameComponents(player.getInventory().getSelectedItem(), stack);
    }

    private static ItemStack itemFor(GhostBlockHit hit) {
        // Block ids map to names through the object's atlas. An unknown id gives an empty stack
        // and no pick.
        Optional<String> name = hit.object().blocks().atlas().getBlockName(hit.blockId());
        if (name.isEmpty()) {
            return ItemStack.EMPTY;
        }

        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(name.get()));
        return new ItemStack(block);
    }

    private static void pickIntoHand(Minecraft minecraft, LocalPlayer player, ItemStack stack) {
        Inventory inventory = player.getInventory();
        int slot = inventory.findSlotMatchingItem(stack);
        if (slot != -1) {
            // An item already in the hotbar is only selected. One elsewhere in the inventory is
            // swapped into a hotbar slot.
            if (Inventory.isHotbarSlot(slot)) {
                inventory.setSelectedSlot(slot);
            } else {
                swapIntoHotbar(minecraft, player, slot);
            }
        } else if (player.hasInfiniteMaterials()) {
            inventory.addAndPickItem(stack);
            minecraft.gameMode.handleCreativeModeItemAdd(inventory.getSelectedItem(), HOTBAR_MENU_SLOT + inventory.getSelectedSlot());
        }
    }

    private static void swapIntoHotbar(Minecraft minecraft, LocalPlayer player, int slot) {
        // The swap uses inventory-menu slot ids, so it is skipped while another container is open.
        if (player.containerMenu != player.inventoryMenu) {
            return;
        }

        Inventory inventory = player.getInventory();
        int hotbarSlot = inventory.getSuitableHotbarSlot();
        minecraft.gameMode.handleContainerInput(
                player.inventoryMenu.containerId,
                slot,
                hotbarSlot,
                ContainerInput.SWAP,
                player
        );
        inventory.setSelectedSlot(hotbarSlot);
    }
}
