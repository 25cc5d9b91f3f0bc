// Stand-in for Minecraft's ItemLike: anything an item stack can be made of (here, blocks).
package net.minecraft.world.level;

/**
 * Unlike Minecraft's, this has no asItem method.
 */
public interface ItemLike {
}
