// Stand-in for Minecraft's TntBlock: a block kind the atlas blacklist names by class.
package net.minecraft.world.level.block;

public class TntBlock extends Block {
    public TntBlock(Shape shape) {
        super(shape);
    }
}
