// Stand-in for Minecraft's VoxelShape: a block's collision shape, reduced to empty, full cube or partial.
package net.minecraft.world.phys.shapes;

public final class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape();
    public static final VoxelShape BLOCK = new VoxelShape();
    public static final VoxelShape PARTIAL = new VoxelShape();

    private VoxelShape() {
    }

    public boolean isEmpty() {
        return this == EMPTY;
    }
}
