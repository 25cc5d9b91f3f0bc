// Stand-in for Minecraft's AmethystClusterBlock: a block kind the atlas blacklist names by class.
package net.minecraft.world.level.block;

public class AmethystClusterBlock extends Block {
    public AmethystClusterBlock(Shape shape) {
        super(shape);
    }
}
