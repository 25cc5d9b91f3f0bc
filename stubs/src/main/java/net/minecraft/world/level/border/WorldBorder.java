// Stand-in for Minecraft's WorldBorder: the default square centred on 0,0.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private static final double HALF_SIZE = 59_999_968 / 2.0;

    public boolean isWithinBounds(BlockPos pos) {
        return pos.getX() + 1 > -HALF_SIZE && pos.getX() < HALF_SIZE && pos.getZ() + 1 > -HALF_SIZE && pos.getZ() < HALF_SIZE;
    }
}
