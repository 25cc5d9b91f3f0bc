// Stand-in for Minecraft's LocalPlayer: the client's own player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final ClientLevel level;

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(profile);
        this.level = level;
    }

    public ClientLevel level() {
        return level;
    }

    public boolean isHandsBusy() {
        // Fixed false here; Minecraft's player reports busy hands while steering a boat.
        return false;
    }

    /** The action bar above the hotbar. */
    public void sendOverlayMessage(Component message) {
        Minecraft.getInstance().gui.hud.setOverlayMessage(message, false);
    }
}
