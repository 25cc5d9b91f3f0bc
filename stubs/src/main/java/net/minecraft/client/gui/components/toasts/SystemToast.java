// Stand-in for Minecraft's system toast: a title and a message; a new one with the same id replaces it.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public final class SystemToast {
    private final SystemToastId id;
    private final Component title;
    private final Component message;

    private SystemToast(SystemToastId id, Component title, Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    public static void addOrUpdate(ToastManager manager, SystemToastId id, Component title, Component message) {
        // The replacement goes last, whereas Minecraft updates the existing toast in place.
        manager.toasts.removeIf(toast -> toast.id == id);
        manager.toasts.add(new SystemToast(id, title, message));
    }

    @Override
    public String toString() {
        return title.getString() + " - " + message.getString();
    }

    /** Identifies a toast that later ones replace. */
    public static final class SystemToastId {
    }
}
