package pribevo.ots.client.pick;

import java.util.Optional;

import pribevo.ots.client.config.OtsClientConfig;
import pribevo.ots.core.common.VoxelKey;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class GhostPlaceBlock {
    private GhostPlaceBlock() {
    }

    /**
     * Returns true once a ghost block is targeted, even when nothing is placed. Returns false only
     * when no ghost target exists or the player cannot act.
     */
    public static boolean tryPlace(Minecraft minecraft) {
        LocalPlayer player = minecraft.player;
        ClientLevel level = minecraft.level;
        if (player == null
                || level == null
                || minecraft.gameMode == null
                || minecraft.gameMode.isDestroying()
                || player.isHandsBusy()) {
            return false;
        }

        Optional<GhostBlockHit> target = GhostBlockTarget.current();
        if (target.isEmpty()) {
            return false;
        }

        GhostBlockHit hit = target.get();
        BlockPos pos = worldPos(hit);
        // Only replaceable world positions, such as air, can receive the block.
        if (!level.getBlockState(pos).canBeReplaced()) {
            return true;
        }

        // With easy place on, placement stops if the right item could not be brought into hand.
        if (OtsClientConfig.get().easyPlaceEnabled() && !GhostPickBlock.pick(minecraft, hit)) {
            return true;
        }

        // The hit is built against the target position itself rather than a neighbour. That puts
        // the block into the ghost cell.
        useItemOn(minecraft, player, new BlockHitResult(hitLocation(hit), hit.face(), pos, false));
        return true;
    }

    private static void useItemOn(Minecraft minecraft, LocalPlayer player, BlockHitResult blockHit) {
        ItemStack heldItem = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (heldItem.isEmpty() || !heldItem.isItemEnabled(player.level().enabledFeatures())) {
            return;
        }

        // The count is compared after use to decide whether the held-item use animation should
        // play. It always plays in creative, where the count does not drop.
        int countBefore = heldItem.getCount();
        if (minecraft.gameMode.useItemOn(player, InteractionHand.MAIN_HAND, blockHit) instanceof InteractionResult.Success success
                && success.swingSource() == InteractionResult.SwingSource.CLIENT) {
            player.swing(InteractionHand.MAIN_HAND);
            if (heldItem.getCount() != countBefore || player.hasInfiniteMaterials()) {
                minecraft.gameRenderer.itemInHandRenderer.itemUsed(InteractionHand.MAIN_HAND);
            }
        }
    }

    // The render offset is snapped to whole blocks to get the real world position
    private static BlockPos worldPos(GhostBlockHit hit) {
        Vector3d offset = hit.object().blockRenderOffset();
        return new BlockPos(
                VoxelKey.unpackX(hit.gridKey()) + (int)Math.round(offset.x),
                VoxelKey.unpackY(hit.gridKey()) + (int)Math.round(offset.y),
                VoxelKey.unpackZ(hit.gridKey()) + (int)Math.round(offset.z)
        );
    }

    /**
     * Moves the hit point by the same sub-block rounding as worldPos, so it lands on the snapped
     * block.
     */
    private static Vec3 hitLocation(GhostBlockHit hit) {
        Vector3d offset = hit.object().blockRenderOffset();
        return hit.location().add(
                Math.round(offset.x) - offset.x,
                Math.round(offset.y) - offset.y,
                Math.round(offset.z) - offset.z
        );
    }
}
