// Stand-in for Minecraft's baked block-state models: every state gets a model with no parts (no geometry).
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStateModelSet {
    private static final BlockStateModel EMPTY = (random, parts) -> { };

    public BlockStateModel get(BlockState state) {
        return EMPTY;
    }
}
