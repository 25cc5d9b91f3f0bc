/*
 * Registers handlers for the four clientbound apply payloads and routes each one to the client
 * sessions that use it.
 */
package pribevo.ots.client.net;

import pribevo.ots.client.platform.ClientPlatform;
import pribevo.ots.net.ApplyAckPayload;
import pribevo.ots.net.ApplyChunkAckPayload;
import pribevo.ots.net.ApplyDonePayload;
import pribevo.ots.net.ApplyProgressPayload;

public final class ApplyClientNetworking {
    private ApplyClientNetworking() {}

    public static void init() {
        // Ack, progress and done payloads go to both session classes. Each class looks the session
        // id up in its own map, so only the session that owns the id reacts. Chunk acks are used
        // only by applies.
        ClientPlatform.get().setClientboundHandler(ApplyAckPayload.TYPE, payload -> {
            ApplyClientSession.handleAck(payload);
            UndoClientSession.handleAck(payload);
        });
        ClientPlatform.get().setClientboundHandler(ApplyChunkAckPayload.TYPE, ApplyClientSession::handleChunkAck);
        ClientPlatform.get().setClientboundHandler(ApplyProgressPayload.TYPE, payload -> {
            ApplyClientSession.handleProgress(payload);
            UndoClientSession.handleProgress(payload);
        });
        ClientPlatform.get().setClientboundHandler(ApplyDonePayload.TYPE, payload -> {
            ApplyClientSession.handleDone(payload);
            UndoClientSession.handleDone(payload);
        });
    }
}
