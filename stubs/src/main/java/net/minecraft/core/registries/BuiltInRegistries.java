// Stand-in for Minecraft's BuiltInRegistries: the block registry.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = Blocks.registry();

    private BuiltInRegistries() {
    }
}
