package pribevo.ots.client.platform;

import net.minecraft.network.chat.Component;

/**
 * The parts of the chat command source OTS uses.
 */
public interface OtsCommandSource {
    void sendFeedback(Component message);

    /**
     * This is the error form of sendFeedback; both take an already built chat Component.
     */
    void sendError(Component message);
}
