// Stand-in for Minecraft's Level: a map-backed world (air where nothing is set), y from -64 to 319, loaded within 512 blocks of 0,0, with a world border.
package net.minecraft.world.level;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;

public abstract class Level implements BlockGetter {
    private static final int LOADED_RADIUS = 512;

    private final Map<BlockPos, BlockState> blocks;
    private final WorldBorder worldBorder;

    /** A server level and its client copy share {@code blocks} and the border. */
    protected Level(Map<BlockPos, BlockState> blocks, WorldBorder worldBorder) {
        this.blocks = blocks;
        this.worldBorder = worldBorder;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos.immutable(), Blocks.AIR.defaultBlockState());
    }

    /**
     * flags are ignored and nothing is notified, and this returns true even above or below the
     * height range, where Minecraft's returns false.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (state.isAir()) blocks.remove(pos.immutable());
        else blocks.put(pos.immutable(), state);
        return true;
    }

    public int getMinY() {
        return -64;
    }

    public int getMaxY() {
        return 319;
    }

    public boolean isLoaded(BlockPos pos) {
        return Math.abs(pos.getX()) < LOADED_RADIUS && Math.abs(pos.getZ()) < LOADED_RADIUS;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    /** The block map, shared with the in-process client's level. */
    public Map<BlockPos, BlockState> blocks() {
        return blocks;
    }
}
