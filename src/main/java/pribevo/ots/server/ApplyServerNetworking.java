/*
 * Wires the apply and undo protocol into the active loader: the three serverbound payloads go to
 * ApplySessionManager, and at the end of each server tick idle transfers are swept before queued
 * placement work is drained.
 */
package pribevo.ots.server;

import pribevo.ots.net.ApplyBeginPayload;
import pribevo.ots.net.ApplyChunkPayload;
import pribevo.ots.net.UndoBeginPayload;
import pribevo.ots.platform.Platform;

/**
 * Server-side wiring (registers receivers).
 */
public final class ApplyServerNetworking {

    private ApplyServerNetworking() {}

    public static void init() {
        Platform.get().registerServerbound(ApplyBeginPayload.TYPE, ApplyBeginPayload.STREAM_CODEC,
                (payload, player) -> ApplySessionManager.beginSession(player, payload));

        Platform.get().registerServerbound(ApplyChunkPayload.TYPE, ApplyChunkPayload.STREAM_CODEC,
                (payload, player) -> ApplySessionManager.receiveChunk(player, payload));

        Platform.get().registerServerbound(UndoBeginPayload.TYPE, UndoBeginPayload.STREAM_CODEC,
                (payload, player) -> ApplySessionManager.beginUndo(player, payload));

        Platform.get().onServerTickEnd(server -> {
            ApplySessionManager.sweepTimeouts();
            BlockPlacementQueue.tick(server);
        });

        // A disconnect drops only the in-flight transfer; jobs already queued keep placing and
        // still store their undo record.
        Platform.get().onServerPlayerDisconnect(ApplySessionManager::onDisconnect);
    }
}
