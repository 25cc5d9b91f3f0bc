// Stand-in for Minecraft's toast queue: keeps the toasts shown, newest last.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

public class ToastManager {
    /** The toasts shown so far, newest last. */
    public final List<SystemToast> toasts = new ArrayList<>();
}
