// Stand-in for Minecraft's ServerLevel: the server's map-backed world.
package net.minecraft.server.level;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;

public class ServerLevel extends Level {
    public ServerLevel() {
        super(new ConcurrentHashMap<>(), new WorldBorder());
    }
}
