// Stand-in for Minecraft's Blocks: a fixed list of vanilla blocks (the bundled atlas's full blocks, plus air, grass,
// glass, a slab, short grass and the kinds the atlas blacklist names), registered in order with a few tags.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block.Shape;

public final class Blocks {
    private static final Registry<Block> REGISTRY = new Registry<>(Identifier.parse("air"));

    public static final Block AIR = register("air", new Block(Shape.AIR));

    static {
        for (String name : List.of("stone", "granite", "polished_granite", "diorite", "polished_diorite", "andesite",
                "polished_andesite", "cobblestone", "mossy_cobblestone", "deepslate", "dirt", "grass_block",
                "oak_planks", "spruce_planks", "birch_planks", "jungle_planks", "acacia_planks", "dark_oak_planks",
                "oak_log", "spruce_log", "birch_log", "bricks", "stone_bricks", "sandstone", "smooth_stone",
                "white_wool", "orange_wool", "yellow_wool", "lime_wool", "light_blue_wool", "blue_wool", "red_wool",
                "black_wool", "gray_wool", "terracotta", "white_terracotta", "orange_terracotta", "red_terracotta",
                "white_concrete", "red_concrete", "blue_concrete", "black_concrete", "gold_block", "iron_block",
                "diamond_block", "emerald_block", "lapis_block", "coal_block", "netherrack", "obsidian",
                "quartz_block", "snow_block", "clay")) {
            register(name, new Block(Shape.FULL));
        }
        register("sand", new FallingBlock(Shape.FULL));
        register("gravel", new FallingBlock(Shape.FULL));
        register("tnt", new TntBlock(Shape.FULL));
        register("infested_stone", new InfestedBlock(Shape.FULL));
        register("budding_amethyst", new BuddingAmethystBlock(Shape.FULL));
        register("amethyst_cluster", new AmethystClusterBlock(Shape.PARTIAL));
        register("glass", new Block(Shape.TRANSLUCENT));
        register("oak_slab", new Block(Shape.PARTIAL));
        register("short_grass", new Block(Shape.PLANT));

        // Tags are set directly here with partial member lists, where Minecraft loads block tags
        // from data packs, so a tag such as planks holds fewer blocks than in the game.
        tag("planks", "oak_planks", "spruce_planks", "birch_planks", "jungle_planks", "acacia_planks", "dark_oak_planks");
        tag("logs", "oak_log", "spruce_log", "birch_log");
        tag("wool", "white_wool", "orange_wool", "yellow_wool", "lime_wool", "light_blue_wool", "blue_wool",
                "red_wool", "black_wool", "gray_wool");
        tag("terracotta", "terracotta", "white_terracotta", "orange_terracotta", "red_terracotta");
        tag("base_stone_overworld", "stone", "granite", "diorite", "andesite", "deepslate");
    }

    private Blocks() {
    }

    /** The filled block registry. */
    public static Registry<Block> registry() {
        return REGISTRY;
    }

    private static Block register(String name, Block block) {
        // Only the block's one default state is registered, where Minecraft registers every state
        // of each block.
        Block.BLOCK_STATE_REGISTRY.add(block.defaultBlockState());
        return REGISTRY.register(Identifier.parse(name), block);
    }

    private static void tag(String tag, String... members) {
        for (String member : members) REGISTRY.tag(Identifier.parse(tag), REGISTRY.getValue(Identifier.parse(member)));
    }
}
