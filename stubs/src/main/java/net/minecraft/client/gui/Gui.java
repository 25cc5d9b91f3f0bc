// Stand-in for Minecraft's GUI holder: the HUD, the toasts and the open screen; opening a screen runs its
// init at the window's GUI-scaled size.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public final Hud hud = new Hud();
    private final ToastManager toastManager = new ToastManager();
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /** Closes the open screen (its {@code removed}) and opens {@code next} (null for none). */
    public void setScreen(Screen next) {
        Screen previous = screen;
        screen = next;
        if (previous != null && previous != next) {
            previous.removed();
        }
        if (next != null) {
            next.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }

    public ToastManager toastManager() {
        return toastManager;
    }
}
