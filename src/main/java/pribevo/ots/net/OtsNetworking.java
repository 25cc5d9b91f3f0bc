/*
 * init hands each of the four server-to-client apply payload types and its codec to the platform;
 * client-to-server types such as ApplyBeginPayload and UndoBeginPayload are not registered here.
 */
package pribevo.ots.net;

import pribevo.ots.platform.Platform;

/** Registers the OTS clientbound payload types with the platform. */
public final class OtsNetworking {

    private OtsNetworking() {}

    public static void init() {
        Platform.get().registerClientbound(ApplyAckPayload.TYPE, ApplyAckPayload.STREAM_CODEC);
        Platform.get().registerClientbound(ApplyChunkAckPayload.TYPE, ApplyChunkAckPayload.STREAM_CODEC);
        Platform.get().registerClientbound(ApplyProgressPayload.TYPE, ApplyProgressPayload.STREAM_CODEC);
        Platform.get().registerClientbound(ApplyDonePayload.TYPE, ApplyDonePayload.STREAM_CODEC);
    }
}
