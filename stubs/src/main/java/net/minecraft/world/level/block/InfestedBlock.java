// Stand-in for Minecraft's InfestedBlock: a block kind the atlas blacklist names by class.
package net.minecraft.world.level.block;

public class InfestedBlock extends Block {
    public InfestedBlock(Shape shape) {
        super(shape);
    }
}
