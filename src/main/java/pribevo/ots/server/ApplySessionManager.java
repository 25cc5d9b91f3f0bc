package pribevo.ots.server;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pribevo.ots.Ots;
import pribevo.ots.config.OtsServerConfig;
import pribevo.ots.net.ApplyAckPayload;
import pribevo.ots.net.ApplyBeginPayload;
import pribevo.ots.net.ApplyChunkAckPayload;
import pribevo.ots.net.ApplyChunkPayload;
import pribevo.ots.net.ApplyChunker;
import pribevo.ots.net.ApplyDecoder;
import pribevo.ots.net.ApplyDonePayload;
import pribevo.ots.net.ApplyProtocol;
import pribevo.ots.net.UndoBeginPayload;
import pribevo.ots.platform.Platform;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Server side orchestrator of the chunked apply and undo protocol.
 * <p>
 * Transfers in progress are tracked in {@link #SESSIONS}. Once all chunks of a transfer have
 * arrived, {@link #decodeAndEnqueue} reassembles and decodes them on a single worker thread and
 * hands the resulting job to {@link BlockPlacementQueue#enqueue}.
 */
final class ApplySessionManager {

    /** In-flight transfers by player UUID, from begin until the last chunk arrives.
     * Separate from {@link BlockPlacementQueue}, which holds the work of placing into the world. */
    private static final Map<UUID, ApplySession> SESSIONS = new ConcurrentHashMap<>();

    /** Single daemon thread that reassembles and decodes completed transfers. */
    private static final ExecutorService DECODE_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "OtsApplyDecode");
        thread.setDaemon(true);
        return thread;
    });

    private ApplySessionManager() {}

    static void beginSession(ServerPlayer player, ApplyBeginPayload payload) {
        OtsServerConfig config = OtsServerConfig.get();

        // Only one transfer is allowed per player, keyed by UUID. A second begin is refused even
        // with a new session id until the first completes, times out or the player disconnects.
        if (SESSIONS.containsKey(player.getUUID())) {
            ack(player, payload.sessionId(), false, "A transfer is already in progress.");
            return;
        }
        if (!ApplyPermissions.isAllowed(player, config)) {
            ack(player, payload.sessionId(), false,
                    "You don't have permission to apply builds on this server.");
            return;
        }
        // This runs before the limit checks, so zero or negative counts never reach them.
        if (payload.totalBlocks() <= 0 || payload.totalChunks() <= 0) {
            ack(player, payload.sessionId(), false, "Empty apply request.");
            return;
        }
        if (payload.totalBlocks() > config.maxApplyBlocks()) {
            ack(player, payload.sessionId(), false, "Too many blocks ("
                    + payload.totalBlocks() + " > " + config.maxApplyBlocks() + " limit).");
            return;
        }
        // Together with the limit above, this gives totalChunks <= totalBlocks <= maxApplyBlocks.
        // With a limit of 100000, at most 100000 chunk slots are allocated.
        if (payload.totalChunks() > payload.totalBlocks()) {
            ack(player, payload.sessionId(), false, "Invalid apply request (chunk count "
                    + payload.totalChunks() + " exceeds block count " + payload.totalBlocks() + ").");
            return;
        }

        // The level is fixed at begin. Blocks go into this level even if the player changes
        // dimension during the transfer.
        ServerLevel level = player.level();
        ApplySession session = new ApplySession(payload.sessionId(), player, level,
                payload.origin(), payload.totalBlocks(), payload.totalChunks(), payload.pasteMode());
        SESSIONS.put(player.getUUID(), session);
        // The accept is sent only after the session is stored, so chunks sent in reply find it.
        ack(player, payload.sessionId(), true, "");
    }

    static void receiveChunk(ServerPlayer player, ApplyChunkPayload payload) {
        ApplySession session = SESSIONS.get(player.getUUID());
        // Chunks for no session or a different session id are dropped without an ack.
        if (session == null || session.sessionId != payload.sessionId()) return;
        // An out-of-range index is dropped the same way, so it can neither grow nor overflow the
        // slot array.
        if (payload.chunkIndex() < 0 || payload.chunkIndex() >= session.totalChunks) return;

        // A duplicate index replaces the earlier body. Any chunk resets the idle timeout.
        session.chunks[payload.chunkIndex()] = payload.body();
        session.lastActivityMs = System.currentTimeMillis();

        Platform.get().sendToPlayer(player,
                new ApplyChunkAckPayload(payload.sessionId(), payload.chunkIndex()));

        // The session is removed before decoding starts. The player can then begin a new transfer
        // at once, and a late chunk for this one finds no session and is ignored.
        if (session.isComplete()) {
            SESSIONS.remove(player.getUUID());
            decodeAndEnqueue(session);
        }
    }

    /**
     * Drops sessions idle longer than {@link ApplyProtocol#SESSION_TIMEOUT_MS} and ends them on their client
     * with an error done, which is what frees the object there. Called every server tick.
     */
    static void sweepTimeouts() {
        // On the common idle tick this returns before reading the clock or iterating.
        if (SESSIONS.isEmpty()) return;
        long now = System.currentTimeMillis();
        SESSIONS.entrySet().removeIf(entry -> {
            ApplySession session = entry.getValue();
            // The comparison is strict, so a session idle for exactly the timeout survives one
            // more sweep.
            if (now - session.lastActivityMs > ApplyProtocol.SESSION_TIMEOUT_MS) {
                Ots.LOGGER.warn("Apply session {} for '{}' timed out during transfer.",
                        session.sessionId, session.player.getGameProfile().name());
                // Zero placed and zero skipped, with a reason, marks the transfer as failed rather
                // than finished.
                Platform.get().sendToPlayer(session.player,
                        new ApplyDonePayload(session.sessionId, 0, 0, "Transfer timed out."));
                return true;
            }
            return false;
        });
    }

    /** Drops any in-flight session owned by a player that disconnected. Undo records survive. */
    static void onDisconnect(ServerPlayer player) {
        // No done message is sent, because the player is gone.
        SESSIONS.remove(player.getUUID());
    }

    static void beginUndo(ServerPlayer player, UndoBeginPayload payload) {
        OtsServerConfig config = OtsServerConfig.get();
        // Permission is checked again at undo time, so a player who lost it since applying cannot
        // undo.
        if (!ApplyPermissions.isAllowed(player, config)) {
            ack(player, payload.sessionId(), false,
                    "You don't have permission to undo builds on this server.");
            return;
        }
        // A record owned by another player yields null. It stays stored and is reported as
        // "Nothing to undo".
        UndoRecord record = UndoManager.take(payload.targetSessionId(), player.getUUID());
        if (record == null) {
            ack(player, payload.sessionId(), false, "Nothing to undo.");
            return;
        }

        ack(player, payload.sessionId(), true, "");
        // The undo job carries the undo's own session id, so its progress and done reports use
        // that id. Undo jobs capture nothing, so an undo cannot itself be undone.
        PlacementJob job = PlacementJob.forUndo(payload.sessionId(), player, record.level,
                record.origin, record.keys, record.previousStates);
        BlockPlacementQueue.enqueue(job);
    }

    /**
     * Reassembles, decodes, and enqueues the apply job on {@link #DECODE_EXECUTOR}. Triggered by
     * the last chunk of a transfer arriving (see {@link #receiveChunk}).
     */
    private static void decodeAndEnqueue(ApplySession session) {
        // With a single worker, completed transfers decode one at a time in completion order, off
        // the server thread.
        DECODE_EXECUTOR.execute(() -> {
            try {
                byte[] body = ApplyChunker.join(session.chunks);
                ApplyDecoder.Decoded decoded = ApplyDecoder.decode(body);

                // The decoded block count must equal the count announced at begin. That count is
                // the one checked against maxApplyBlocks.
                if (decoded.keys().length != session.totalBlocks) {
                    doneWithError(session, "Corrupt transfer (block count mismatch).");
                    return;
                }

                // Resolve palette entries against this server's block state registry. An id the
                // server doesn't know aborts the whole apply instead of placing a partial build.
                BlockState[] paletteStates = new BlockState[decoded.palette().length];
                for (int i = 0; i < paletteStates.length; i++) {
                    int rawId = decoded.palette()[i];
                    // Checked first so an unknown id aborts with its number instead of being
                    // passed to stateById.
                    if (!Block.BLOCK_STATE_REGISTRY.contains(rawId)) {
                        doneWithError(session, "Unknown block id " + rawId
                                + " (client/server block registries don't match).");
                        return;
                    }
                    paletteStates[i] = Block.stateById(rawId);
                }

                PlacementJob job = PlacementJob.forApply(session.sessionId, session.player,
                        session.level, session.origin, decoded.keys(), decoded.paletteIndices(),
                        paletteStates, session.pasteMode);
                BlockPlacementQueue.enqueue(job);
            } catch (RuntimeException e) {
                Ots.LOGGER.error("Failed to decode apply body for session {}", session.sessionId, e);
                // Any runtime failure from join, decode or enqueue ends the transfer on the client
                // with this reason.
                doneWithError(session, "Failed to decode transfer: " + e.getMessage());
            }
        });
    }

    /**
     * This can run on the decode thread as well as the server thread.
     */
    private static void doneWithError(ApplySession session, String error) {
        Ots.LOGGER.warn("Apply session {} aborted: {}", session.sessionId, error);
        Platform.get().sendToPlayer(session.player,
                new ApplyDonePayload(session.sessionId, 0, 0, error));
    }

    private static void ack(ServerPlayer player, long sessionId, boolean accepted, String reason) {
        Platform.get().sendToPlayer(player, new ApplyAckPayload(sessionId, accepted, reason));
    }
}
