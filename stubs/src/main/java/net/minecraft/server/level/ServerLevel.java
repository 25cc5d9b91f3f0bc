// Stand-in for Minecraft's ServerLevel: the server's map-backed world.
package net.minecraft.server.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;

public class ServerLevel extends Level {
    private final Map<BlockPos, BlockState> blocks;

    public ServerLevel() {
        this(new ConcurrentHashMap<>());
    }

    private ServerLevel(Map<BlockPos, BlockState> blocks) {
        super(blocks, new WorldBorder());
        this.blocks = blocks;
    }

    /** The block map, shared with the in-process client's level. */
    public Map<BlockPos, BlockState> blocks() {
        return blocks;
    }
}
