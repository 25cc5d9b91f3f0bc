// Stand-in for Minecraft's widget tooltip: nothing hovers over a widget here, so it keeps no text.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public final class Tooltip {
    private Tooltip() {
    }

    public static Tooltip create(Component message) {
        // Drops the message, unlike Minecraft, whose tooltip keeps and shows it.
        return new Tooltip();
    }
}
