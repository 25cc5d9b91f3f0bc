// Stand-in for Minecraft's FallingBlock: a block kind the atlas blacklist names by class.
package net.minecraft.world.level.block;

public class FallingBlock extends Block {
    public FallingBlock(Shape shape) {
        super(shape);
    }
}
