// Stand-in for Minecraft's BlockState: a block's (default) state, answering from the block's shape.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean isAir() {
        return block.shape() == Block.Shape.AIR;
    }

    public boolean canBeReplaced() {
        return block.shape() == Block.Shape.AIR || block.shape() == Block.Shape.PLANT;
    }

    public boolean isSolidRender() {
        return block.shape() == Block.Shape.FULL;
    }

    /**
     * Ignores level and pos, and every partial block shares the one PARTIAL shape instead of its
     * own box.
     */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return switch (block.shape()) {
            case AIR, PLANT -> VoxelShape.EMPTY;
            case FULL, TRANSLUCENT -> VoxelShape.BLOCK;
            case PARTIAL -> VoxelShape.PARTIAL;
        };
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos) == VoxelShape.BLOCK;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(block) + "}";
    }
}
