package pribevo.ots.client.ui;

import pribevo.ots.client.net.ApplyClientSession;
import pribevo.ots.client.scene.SceneObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Starts an apply — checks preconditions, confirms large pastes, and starts the session. */
public final class ApplyAction {
    private ApplyAction() {
    }

    /**
     * Starts applying {@code object} to the world. A paste that needs confirmation is shown
     * the confirmation screen first, but only when {@code parent} is non-null; otherwise it
     * applies straight through.
     */
    public static void run(Screen parent, SceneObject object) {
        final Minecraft client = Minecraft.getInstance();
        // Without a player there is nowhere to send an error, so it returns silently.
        if (client.player == null) {
            return;
        }
        // Checks run in order and only the first failure is reported; no session starts on any
        // failure.
        if (!object.hasValidBlocks()) {
            sendError(client, "'" + object.name() + "' isn't blockified yet.");
            return;
        }
        if (object.isBusy()) {
            sendError(client, "'" + object.name() + "' is already busy.");
            return;
        }
        if (!ApplyChannel.isAvailable()) {
            sendError(client, "Server does not have OTS installed.");
            return;
        }

        final PasteSummary summary = PasteSummary.of(object);
        // With a null parent there is no screen to return to, so even a paste that needs
        // confirmation applies at once.
        if (parent != null && summary.needsConfirmation()) {
            // The apply runs only if the confirmation screen calls back; cancelling leaves the
            // object unchanged.
            client.gui.setScreen(new ConfirmPasteScreen(parent, object, summary, () -> apply(object)));
            return;
        }
        apply(object);
    }

    private static void apply(SceneObject object) {
        // Hide the object before applying; the refresh after the start updates an open objects
        // list and shows the object busy.
        object.setVisible(false);
        ApplyClientSession.start(object);
        ObjectManagerScreenController.refreshIfShowing(object);
    }

    private static void sendError(Minecraft client, String message) {
        client.player.sendSystemMessage(Component.literal("§c" + message + "§r"));
    }
}
