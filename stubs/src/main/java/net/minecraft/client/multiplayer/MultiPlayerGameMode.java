// Stand-in for Minecraft's MultiPlayerGameMode: the client's block use and inventory clicks, applied straight to the shared world.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;

public class MultiPlayerGameMode {
    public boolean isDestroying() {
        return false;
    }

    /** Places the held block into the hit position when that is replaceable, else against the hit face. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        ItemStack held = player.getItemInHand(hand);
        BlockPos pos = player.level().getBlockState(hit.getBlockPos()).canBeReplaced()
                ? hit.getBlockPos() : hit.getBlockPos().relative(hit.getDirection());
        if (!(held.getItem() instanceof Block block) || held.isEmpty() || !player.level().getBlockState(pos).canBeReplaced()) {
            return InteractionResult.PASS;
        }
        player.level().setBlock(pos, block.defaultBlockState(), 3);
        if (!player.hasInfiniteMaterials()) held.shrink(1);
        return InteractionResult.SUCCESS;
    }

    /** SWAP exchanges inventory slot {@code slot} with hotbar slot {@code button}. */
    public void handleContainerInput(int containerId, int slot, int button, ContainerInput input, Player player) {
        // Always swaps, whatever the input or container id; Minecraft runs the menu's click and
        // tells the server.
        Inventory inventory = player.getInventory();
        ItemStack moved = inventory.getItem(slot);
        inventory.setItem(slot, inventory.getItem(button));
        inventory.setItem(button, moved);
    }

    /** The creative inventory already holds the stack; a real client would tell the server. */
    public void handleCreativeModeItemAdd(ItemStack stack, int slot) {
    }
}
