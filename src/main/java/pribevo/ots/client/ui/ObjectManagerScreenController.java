package pribevo.ots.client.ui;

import pribevo.ots.client.gizmo.GizmoController;
import pribevo.ots.client.mask.MaskController;
import pribevo.ots.client.scene.OtsClientState;
import pribevo.ots.client.scene.SceneObject;

import net.minecraft.client.Minecraft;

/**
 * Opens, closes and refreshes the object manager screen.
 */
public final class ObjectManagerScreenController {
    /**
     * Static-only helper with no instances.
     */
    private ObjectManagerScreenController() {}

    public static void tick(Minecraft client) {
        // Every queued key press toggles once, so an even number of presses in a tick leaves the
        // screen as it was.
        while (UiKeybinds.OBJECT_MANAGER_SCREEN.consumeClick()) {
            toggle();
        }
    }

    public static void toggle() {
        Minecraft client = Minecraft.getInstance();
        if (client.gui.screen() instanceof ObjectManagerScreen) {
            // A second toggle closes the manager and returns to no screen rather than to a
            // previous screen.
            client.gui.setScreen(null);
            return;
        }
        open();
    }

    public static void open() {
        Minecraft client = Minecraft.getInstance();
        // Leave gizmo and mask editing before opening the screen.
        if (GizmoController.isActive()) {
            GizmoController.exitEditMode();
        }
        if (MaskController.isActive()) {
            MaskController.exit();
        }
        client.gui.setScreen(new ObjectManagerScreen());
    }

    /**
     * Refreshes the manager's object list (and right panel, when the object is selected) if it is
     * the open screen. No-op otherwise.
     */
    public static void refreshIfShowing(SceneObject object) {
        Minecraft client = Minecraft.getInstance();
        if (client.gui.screen() instanceof ObjectManagerScreen screen) {
            screen.refreshObjectList();
            // The right panel is refreshed only when it shows this object. The list is always
            // refreshed.
            if (OtsClientState.selectedId() == object.id()) {
                screen.refreshRightPanel();
            }
        }
    }

    /**
     * Refreshes menubar, list and right panel if the manager is the open screen.
     */
    public static void refreshAllIfShowing() {
        Minecraft client = Minecraft.getInstance();
        if (client.gui.screen() instanceof ObjectManagerScreen screen) {
            screen.refreshMenubar();
            screen.refreshObjectList();
            screen.refreshRightPanel();
        }
    }

    /** Refreshes the object list and menubar, and the right panel when it shows the AI panel. */
    public static void refreshAiPanelIfShowing() {
        Minecraft client = Minecraft.getInstance();
        if (client.gui.screen() instanceof ObjectManagerScreen screen) {
            screen.refreshObjectList();
            screen.refreshMenubar();
            // The right panel is rebuilt only in AI mode, so other panels keep their state.
            if (screen.rightPanelMode() == RightPanelMode.AI) {
                screen.refreshRightPanel();
            }
        }
    }
}
