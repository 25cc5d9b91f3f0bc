package pribevo.ots.client.ui;

import pribevo.ots.client.net.UndoClientSession;
import pribevo.ots.client.scene.SceneObject;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Begins a {@link UndoClientSession} for an object, surfacing each refusal in-game. */
public final class UndoAction {
    private UndoAction() {
    }

    /** Starts the undo unless the object was never applied or another operation is running. */
    public static void run(SceneObject object) {
        Minecraft client = Minecraft.getInstance();
        // Without a player there's nowhere to show a refusal, so nothing is started.
        if (client.player == null) {
            return;
        }
        if (!object.isApplied()) {
            sendError(client, "'" + object.name() + "' hasn't been pasted into the world.");
        } else if (object.isBusy()) {
            sendError(client, "'" + object.name() + "' is already busy.");
        } else {
            UndoClientSession.start(object);
        }
    }

    private static void sendError(Minecraft client, String message) {
        // Section-sign codes colour the message red and reset formatting after it.
        client.player.sendSystemMessage(Component.literal("§c" + message + "§r"));
    }
}
