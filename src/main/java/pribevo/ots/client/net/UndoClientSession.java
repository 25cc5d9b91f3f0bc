/*
 * Asks the server to revert a scene object's last applied session and follows its replies. start
 * sends a single UndoBeginPayload naming the target session and uploads no block data. Ack,
 * progress and done payloads reach this class through ApplyClientNetworking and are matched by id
 * against the static ACTIVE map. finish drops the session, clears the object's job, refreshes the
 * manager screen and posts a chat message.
 */
package pribevo.ots.client.net;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import pribevo.ots.client.platform.ClientPlatform;
import pribevo.ots.client.scene.ActiveJob;
import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.client.telemetry.Telemetry;
import pribevo.ots.client.telemetry.TelemetrySanitizer;
import pribevo.ots.client.ui.ObjectManagerScreenController;
import pribevo.ots.core.ProgressTracker;
import pribevo.ots.net.ApplyAckPayload;
import pribevo.ots.net.ApplyDonePayload;
import pribevo.ots.net.ApplyProgressPayload;
import pribevo.ots.net.UndoBeginPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class UndoClientSession {
    private static final Map<Long, UndoClientSession> ACTIVE = new ConcurrentHashMap<>();

    private final long sessionId;
    private final SceneObject object;
    private final ProgressTracker tracker;

    private UndoClientSession(long sessionId, SceneObject object, int totalBlocks) {
        this.sessionId = sessionId;
        this.object = object;
        this.tracker = new ProgressTracker(totalBlocks);
    }

    public static void start(SceneObject object) {
        long targetSessionId = object.appliedSessionId();
        // -1 means the object has no applied session to undo.
        if (targetSessionId == -1L || object.isBusy()) {
            // Both cases return without creating a session or posting a chat message.
            return;
        }

        long sessionId = ThreadLocalRandom.current().nextLong();
        // The progress total is the object's applied block count, not a figure sent by the server.
        UndoClientSession session = new UndoClientSession(sessionId, object, object.appliedBlockCount());
        // The session is registered before sending, so the server's first reply finds it.
        ACTIVE.put(sessionId, session);
        object.setActiveJob(new ActiveJob("Undoing", session.tracker));
        ClientPlatform.get().sendToServer(new UndoBeginPayload(sessionId, targetSessionId));
    }

    public static void reset() {
        ACTIVE.clear();
    }

    static void handleAck(ApplyAckPayload payload) {
        UndoClientSession session = ACTIVE.get(payload.sessionId());
        if (session == null) {
            return;
        }
        // An accepted ack needs no action, since undo has no chunks to send; the session then
        // waits for progress and done.
        if (!payload.accepted()) {
            Telemetry.emit("mod_undo_error", Map.of("reason", TelemetrySanitizer.stripPaths(payload.reason())));
            session.finish("§cUndo rejected: " + payload.reason() + "§r");
        }
    }

    static void handleProgress(ApplyProgressPayload payload) {
        UndoClientSession session = ACTIVE.get(payload.sessionId());
        if (session == null) {
            return;
        }
        // The tracker is advanced by the gap between the server's cumulative count and its own;
        // for example, done 40 and placed 90 advance it by 50.
        session.tracker.advance(payload.placed() - session.tracker.done());
    }

    static void handleDone(ApplyDonePayload payload) {
        UndoClientSession session = ACTIVE.get(payload.sessionId());
        if (session == null) {
            return;
        }
        if (!payload.error().isEmpty()) {
            Telemetry.emit("mod_undo_error", Map.of("reason", TelemetrySanitizer.stripPaths(payload.error())));
            session.finish("§cUndo failed: " + payload.error() + "§r");
            return;
        }
        Telemetry.emit("mod_undo_success", Map.of("block_count", payload.placed()));
        session.tracker.advance(payload.placed() - session.tracker.done());
        // The applied flag is cleared only on success, so a failed or rejected undo leaves the
        // object's applied state as it was.
        session.object.setApplied(false);
        session.finish("§aUndid '" + session.object.name() + "': " + payload.placed() + " blocks restored.§r");
    }

    private void finish(String message) {
        ACTIVE.remove(sessionId);
        object.setActiveJob(null);
        ObjectManagerScreenController.refreshIfShowing(object);
        Minecraft client = Minecraft.getInstance();
        if (client.player != null) {
            client.player.sendSystemMessage(Component.literal(message));
        }
    }
}
