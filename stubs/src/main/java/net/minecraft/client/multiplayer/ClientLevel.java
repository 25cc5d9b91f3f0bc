// Stand-in for Minecraft's ClientLevel: the client's view of the world, sharing the in-process server's blocks.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ServerLevel serverLevel) {
        super(serverLevel.blocks(), serverLevel.getWorldBorder());
    }

    public FeatureFlagSet enabledFeatures() {
        // Fixed set here; Minecraft's comes from the connection.
        return FeatureFlagSet.DEFAULT;
    }
}
