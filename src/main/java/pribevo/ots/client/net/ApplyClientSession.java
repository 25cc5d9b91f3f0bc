/*
 * Drives one client-side apply of a scene object's blocks to the server. start encodes the blocks
 * on a worker, and beginTransfer then registers a session under a random id and sends the begin
 * payload with the rounded offset as its origin. The server's ack unlocks chunk sending, and each
 * chunk ack frees a window slot. Progress payloads move the object's tracker, and a done payload
 * reports success or error. The static ACTIVE map is the shared state: once finish or reset
 * removes an entry, further payloads for that id are ignored.
 */
package pribevo.ots.client.net;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import pribevo.ots.client.platform.ClientPlatform;
import pribevo.ots.client.scene.ActiveJob;
import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.client.telemetry.Telemetry;
import pribevo.ots.client.telemetry.TelemetrySanitizer;
import pribevo.ots.client.ui.ObjectManagerScreenController;
import pribevo.ots.client.worker.OtsWorkers;
import pribevo.ots.core.ProgressTracker;
import pribevo.ots.net.ApplyAckPayload;
import pribevo.ots.net.ApplyBeginPayload;
import pribevo.ots.net.ApplyChunkAckPayload;
import pribevo.ots.net.ApplyChunkPayload;
import pribevo.ots.net.ApplyChunker;
import pribevo.ots.net.ApplyDonePayload;
import pribevo.ots.net.ApplyEncoder;
import pribevo.ots.net.ApplyProgressPayload;
import pribevo.ots.net.ApplyProtocol;
import pribevo.ots.net.PasteMode;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.joml.Vector3d;

public final class ApplyClientSession {
    /**
     * Sessions waiting for server replies, keyed by the session id that every reply payload
     * carries.
     */
    private static final Map<Long, ApplyClientSession> ACTIVE = new ConcurrentHashMap<>();

    private final long sessionId;
    private final SceneObject object;
    private final List<byte[]> chunks;
    private final ProgressTracker tracker;
    private final PasteMode pasteMode;
    private final long startMillis = System.currentTimeMillis();
    /**
     * Index of the next chunk to send, and the count of chunks sent but not yet acknowledged;
     * together they bound the send window.
     */
    private int nextChunkToSend;
    private int inFlight;

    private ApplyClientSession(long sessionId, SceneObject object, List<byte[]> chunks, int totalBlocks, PasteMode pasteMode) {
        this.sessionId = sessionId;
        this.object = object;
        this.chunks = chunks;
        this.tracker = new ProgressTracker(totalBlocks);
        this.pasteMode = pasteMode;
    }

    private record Prepared(int dx, int dy, int dz, int totalBlocks, List<byte[]> chunks) {}

    public static void start(SceneObject object) {
        OtsWorkers.submit(object, "Preparing apply", 1, tracker -> prepare(object), ApplyClientSession::beginTransfer);
    }

    private static Prepared prepare(SceneObject object) {
        Vector3d offset = object.blockRenderOffset();
        // Math.round rounds halves up, so an offset of 2.5 becomes 3 and -2.5 becomes -2. The
        // rounded offset travels only as the begin payload's origin.
        int dx = (int) Math.round(offset.x);
        int dy = (int) Math.round(offset.y);
        int dz = (int) Math.round(offset.z);

        // Keys stay relative to the origin sent in apply_begin, because VoxelKey holds y and z in 16
        // bits and absolute positions past 32767 would carry into the next axis.
        ApplyBodyBuilder.Built built = ApplyBodyBuilder.build(object.blocks(), 0, 0, 0);
        // An empty mesh fails preparation instead of starting a transfer with zero chunks.
        if (built.sortedKeys().length == 0) {
            throw new IllegalStateException("no blocks to apply");
        }

        byte[] body = ApplyEncoder.encode(built.palette(), built.sortedKeys(), built.paletteIndices());
        // The encoded body is split into chunks up front. The chunk count goes into the begin
        // payload, and the list is kept for windowed sending.
        return new Prepared(dx, dy, dz, built.sortedKeys().length, ApplyChunker.split(body));
    }

    private static void beginTransfer(SceneObject object, Prepared prepared) {
        long sessionId = ThreadLocalRandom.current().nextLong();
        ApplyClientSession session = new ApplyClientSession(sessionId, object, prepared.chunks(), prepared.totalBlocks(), object.pasteMode());
        // The session is registered before the begin payload is sent, so the server's ack finds it
        // in ACTIVE.
        ACTIVE.put(sessionId, session);
        object.setActiveJob(new ActiveJob("Applying", session.tracker));

        BlockPos origin = new BlockPos(prepared.dx(), prepared.dy(), prepared.dz());
        ClientPlatform.get().sendToServer(new ApplyBeginPayload(sessionId, origin, prepared.totalBlocks(), prepared.chunks().size(), session.pasteMode));
    }

    public static void reset() {
        ACTIVE.clear();
    }

    static void handleAck(ApplyAckPayload payload) {
        ApplyClientSession session = ACTIVE.get(payload.sessionId());
        if (session == null) {
            return;
        }
        // A rejected begin ends the session before any chunk is sent; an accepted one sends the
        // first window of chunks.
        if (!payload.accepted()) {
            Telemetry.emit("mod_apply_error", Map.of("reason", TelemetrySanitizer.stripPaths(payload.reason())));
            session.finish("§cApply rejected: " + payload.reason() + "§r");
            return;
        }
        session.sendMoreChunks();
    }

    static void handleChunkAck(ApplyChunkAckPayload payload) {
        ApplyClientSession session = ACTIVE.get(payload.sessionId());
        if (session == null) {
            return;
        }
        // Each chunk ack frees one window slot, and sendMoreChunks refills it if chunks remain.
        session.inFlight--;
        session.sendMoreChunks();
    }

    static void handleProgress(ApplyProgressPayload payload) {
        ApplyClientSession session = ACTIVE.get(payload.sessionId());
        if (session == null) {
            return;
        }
        // Progress carries the cumulative placed count, so the tracker is advanced by the
        // difference: done 100 and placed 250 advance it by 150.
        session.tracker.advance(payload.placed() - session.tracker.done());
    }

    static void handleDone(ApplyDonePayload payload) {
        ApplyClientSession session = ACTIVE.get(payload.sessionId());
        if (session == null) {
            return;
        }
        if (!payload.error().isEmpty()) {
            Telemetry.emit("mod_apply_error", Map.of("reason", TelemetrySanitizer.stripPaths(payload.error())));
            session.finish("§cApply failed: " + payload.error() + "§r");
            return;
        }
        Telemetry.emit("mod_apply_success", Map.of(
            "block_count", payload.placed(),
            "skipped", payload.skipped(),
            "paste_mode", session.pasteMode.name(),
            "duration_ms", System.currentTimeMillis() - session.startMillis
        ));
        session.tracker.advance(payload.placed() - session.tracker.done());
        // UndoClientSession.start later sends the object's appliedSessionId as the session to
        // revert.
        session.object.setAppliedSession(payload.sessionId(), payload.placed());
        // The skipped note appears only when the server skipped blocks; §e and §r switch the text
        // to yellow and back.
        String suffix = payload.skipped() > 0 ? " (§e" + payload.skipped() + " skipped§r)" : "";
        session.finish("§aApplied '" + session.object.name() + "': " + payload.placed() + " blocks placed" + suffix + ".§r");
    }

    private void sendMoreChunks() {
        // At most 4 chunks are unacknowledged at any time.
        while (inFlight < ApplyProtocol.CHUNK_WINDOW && nextChunkToSend < chunks.size()) {
            // Chunks go out in index order. The loop stops when the window is full or every chunk
            // has been sent, and later chunk acks resume it.
            ClientPlatform.get().sendToServer(new ApplyChunkPayload(sessionId, nextChunkToSend, chunks.get(nextChunkToSend)));
            nextChunkToSend++;
            inFlight++;
        }
    }

    private void finish(String message) {
        // Removing the entry first turns any later payload for this id into a no-op.
        ACTIVE.remove(sessionId);
        object.setActiveJob(null);
        ObjectManagerScreenController.refreshIfShowing(object);
        sendChat(Minecraft.getInstance(), message);
    }

    private static void sendChat(Minecraft client, String message) {
        if (client.player != null) {
            client.player.sendSystemMessage(Component.literal(message));
        }
    }
}
