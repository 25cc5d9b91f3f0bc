/*
 * Declares the loader-specific client services the rest of the client reaches through
 * ClientPlatform.get(). These are listener hooks for client ticks, lifecycle, the two render
 * passes, the HUD and resource reloads, plus key mapping, command and custom payload networking.
 * GhostRenderer, for example, pairs onCollectSubmits with onAfterTranslucentRender so draws
 * gathered in one hook are issued in the other.
 */
package pribevo.ots.client.platform;

import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Loader-backed client services: tick and lifecycle events, submit-node collection,
 * key mappings, commands and networking.
 */
public interface OtsClientPlatform {
    void onClientTickEnd(Consumer<Minecraft> listener);

    void onClientStarted(Consumer<Minecraft> listener);

    void onClientStopping(Consumer<Minecraft> listener);

    void onClientDisconnect(Runnable listener);

    /**
     * The listener receives the per-frame pose stack, collector and camera state bundled in
     * OtsSubmitContext.
     */
    void onCollectSubmits(Consumer<OtsSubmitContext> listener);

    /** Called after the translucent level pass. */
    void onAfterTranslucentRender(Consumer<OtsLevelRenderContext> listener);

    void onHudRender(Consumer<GuiGraphicsExtractor> listener);

    void onResourceReload(Runnable listener);

    KeyMapping registerKeyMapping(KeyMapping mapping);

    /**
     * The handler receives only the OtsCommandSource view of the command sender.
     */
    void registerDevCommand(String name, Consumer<OtsCommandSource> handler);

    /** Registers a client-side command tree. */
    void registerClientCommand(OtsCommandTree tree);

    <T extends CustomPacketPayload> void setClientboundHandler(
        CustomPacketPayload.Type<T> type, Consumer<T> handler
    );

    void sendToServer(CustomPacketPayload payload);

    /**
     * Lets a caller check whether a payload type can be sent before calling sendToServer.
     */
    boolean canSendToServer(CustomPacketPayload.Type<?> type);
}
