package pribevo.ots.client.atlas;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Whether a block is pickable: a solid full block without a block entity, blacklist aside. */
final class BlockEligibility {

    private BlockEligibility() {}

    static boolean isEligible(Block block, BlockState state, AtlasBlacklist blacklist) {
        if (state.isAir()) return false;
        if (!state.isSolidRender()) return false;
        // Checked against an empty world at the origin, so only the block's own shape counts and
        // never its neighbours.
        if (!state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)) return false;
        // Blocks with block entities are excluded as a whole.
        if (block instanceof EntityBlock) return false;
        // The blacklist is checked last, after the state rules have passed.
        return !blacklist.isBlacklisted(block);
    }
}
