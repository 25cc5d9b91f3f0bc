// Stand-in for Minecraft's BuddingAmethystBlock: a block kind the atlas blacklist names by class.
package net.minecraft.world.level.block;

public class BuddingAmethystBlock extends Block {
    public BuddingAmethystBlock(Shape shape) {
        super(shape);
    }
}
