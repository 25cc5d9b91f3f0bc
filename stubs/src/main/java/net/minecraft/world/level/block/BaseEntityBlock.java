// Stand-in for Minecraft's BaseEntityBlock: a block with a block entity (barrel, chest).
package net.minecraft.world.level.block;

public class BaseEntityBlock extends Block implements EntityBlock {
    public BaseEntityBlock(Shape shape) {
        super(shape);
    }
}
