// Stand-in for Minecraft's Block: a block type with one default state whose shape decides solidity, collision and replacing.
package net.minecraft.world.level.block;

import net.minecraft.core.IdMapper;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

public class Block implements ItemLike {
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();

    static {
        // Loading Block first must still fill the registries.
        Blocks.registry();
    }

    /** How a block fills its cell. */
    public enum Shape {
        /** Nothing: replaceable, no collision. */
        AIR,
        /** A solid opaque cube. */
        FULL,
        /** A full cube that is see-through (glass). */
        TRANSLUCENT,
        /** Part of a cube (slabs, clusters). */
        PARTIAL,
        /** No collision and replaceable (short grass). */
        PLANT
    }

    private final Shape shape;
    private final BlockState defaultState;

    public Block(Shape shape) {
        this.shape = shape;
        // Each block has exactly one state; Minecraft's builds a state for every combination of
        // properties.
        this.defaultState = new BlockState(this);
    }

    public Shape shape() {
        return shape;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public static int getId(BlockState state) {
        return BLOCK_STATE_REGISTRY.getId(state);
    }

    public static BlockState stateById(int id) {
        BlockState state = BLOCK_STATE_REGISTRY.byId(id);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }
}
