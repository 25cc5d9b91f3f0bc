// Stand-in for Minecraft's in-game HUD: never hidden; keeps the last action-bar (overlay) message.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Hud {
    private Component overlayMessage;

    public boolean isHidden() {
        return false;
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        this.overlayMessage = message;
    }

    /** The last overlay message, or {@code null} before the first. */
    public Component overlayMessage() {
        return overlayMessage;
    }
}
