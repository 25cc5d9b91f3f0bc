// Stand-in for Minecraft's ServerPlayer: a connected player on the server, with a permission level (0 to 4).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final ServerLevel level;
    private int permissionLevel;

    public ServerPlayer(ServerLevel level, GameProfile profile) {
        super(profile);
        this.level = level;
    }

    public ServerLevel level() {
        return level;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public PermissionSet permissions() {
        return permission -> permission.level() <= permissionLevel;
    }
}
