package pribevo.ots.client.ui;

import pribevo.ots.client.platform.ClientPlatform;
import pribevo.ots.net.ApplyBeginPayload;

/** Whether this client may start an apply — the apply channel must be registered on the server. */
public final class ApplyChannel {
    private ApplyChannel() {
    }

    /** Whether this client may start an apply. The channel's presence means OTS is installed server-side. */
    public static boolean isAvailable() {
        // True only when the server has registered the apply-begin payload type.
        return ClientPlatform.get().canSendToServer(ApplyBeginPayload.TYPE);
    }
}
