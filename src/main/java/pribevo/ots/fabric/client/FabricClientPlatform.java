/*
 * Adapts the OTS client platform interface to Fabric API. Each on* method registers the caller's
 * listener with the matching Fabric event and wraps Fabric's render contexts into OTS context
 * records. Command methods hand Fabric command sources to OTS through commandSource, and the
 * networking methods forward directly to ClientPlayNetworking. Two static counters give every HUD
 * element and reload listener its own identifier in the "ots" namespace, so repeated registrations
 * add separate entries rather than colliding. Listeners run only once Fabric fires the events; the
 * class keeps no other state.
 */
package pribevo.ots.fabric.client;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import pribevo.ots.client.platform.OtsClientPlatform;
import pribevo.ots.client.platform.OtsCommandSource;
import pribevo.ots.client.platform.OtsCommandTree;
import pribevo.ots.client.platform.OtsLevelRenderContext;
import pribevo.ots.client.platform.OtsSubmitContext;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.fabric.api.resource.v1.reloader.ResourceReloaderKeys;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/** {@link OtsClientPlatform} over Fabric API events, hooks and networking. */
public final class FabricClientPlatform implements OtsClientPlatform {
    /**
     * Static, so numbering is shared by every instance; getAndIncrement yields 0, 1, 2, and so on,
     * so the first reload listener is ots:resource_reload_0 and the second is
     * ots:resource_reload_1.
     */
    private static final AtomicInteger RELOAD_LISTENER_COUNTER = new AtomicInteger();
    private static final AtomicInteger HUD_ELEMENT_COUNTER = new AtomicInteger();

    @Override
    public void onClientTickEnd(Consumer<Minecraft> listener) {
        // The method reference adapts the plain Consumer to Fabric's callback interface; the same
        // pattern recurs in the next two methods.
        ClientTickEvents.END_CLIENT_TICK.register(listener::accept);
    }

    @Override
    public void onClientStarted(Consumer<Minecraft> listener) {
        ClientLifecycleEvents.CLIENT_STARTED.register(listener::accept);
    }

    @Override
    public void onClientStopping(Consumer<Minecraft> listener) {
        ClientLifecycleEvents.CLIENT_STOPPING.register(listener::accept);
    }

    @Override
    public void onClientDisconnect(Runnable listener) {
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> listener.run());
    }

    @Override
    public void onCollectSubmits(Consumer<OtsSubmitContext> listener) {
        // A new OtsSubmitContext is built on every event, carrying the pose stack, the submit
        // collector and the camera render state taken from the level state.
        LevelRenderEvents.COLLECT_SUBMITS.register(context -> listener.accept(new OtsSubmitContext(
                context.poseStack(), context.submitNodeCollector(), context.levelState().cameraRenderState)));
    }

    @Override
    public void onAfterTranslucentRender(Consumer<OtsLevelRenderContext> listener) {
        LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.register(context -> listener.accept(new OtsLevelRenderContext(
                context.poseStack(), context.levelState().cameraRenderState)));
    }

    @Override
    public void onHudRender(Consumer<GuiGraphicsExtractor> listener) {
        // Each call needs a distinct identifier, so two onHudRender calls register two HUD
        // elements, named hud_0 and hud_1.
        Identifier id = Identifier.fromNamespaceAndPath("ots", "hud_" + HUD_ELEMENT_COUNTER.getAndIncrement());
        // The delta tracker is dropped; the listener receives only the graphics object.
        HudElementRegistry.addLast(id, (graphics, deltaTracker) -> listener.accept(graphics));
    }

    @Override
    public void onResourceReload(Runnable listener) {
        ResourceLoader resourceLoader = ResourceLoader.get(PackType.CLIENT_RESOURCES);
        Identifier id = Identifier.fromNamespaceAndPath("ots", "resource_reload_" + RELOAD_LISTENER_COUNTER.getAndIncrement());
        // The listener is registered under the counter-based id, so each onResourceReload call
        // adds its own reload listener.
        resourceLoader.registerReloadListener(id, new InvalidatingReloadListener(listener));
        // Ordering the models reloader and the atlas reloader before this id makes the callback
        // run only after both have reloaded.
        resourceLoader.addListenerOrdering(ResourceReloaderKeys.Client.MODELS, id);
        resourceLoader.addListenerOrdering(ResourceReloaderKeys.Client.ATLAS, id);
    }

    @Override
    public KeyMapping registerKeyMapping(KeyMapping mapping) {
        return KeyMappingHelper.registerKeyMapping(mapping);
    }

    @Override
    public void registerDevCommand(String name, Consumer<OtsCommandSource> action) {
        // The command is added inside the registration callback, so it is rebuilt each time Fabric
        // fires that event, not just once here.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(ClientCommands.literal(name)
                        .executes(context -> {
                            action.accept(commandSource(context.getSource()));
                            // One is Brigadier's success result for a command that ran.
                            return 1;
                        })));
    }

    @Override
    public void registerClientCommand(OtsCommandTree tree) {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(tree.build(FabricClientPlatform::commandSource)));
    }

    /**
     * The anonymous adapter forwards feedback and errors unchanged to the Fabric source.
     */
    private static OtsCommandSource commandSource(FabricClientCommandSource source) {
        return new OtsCommandSource() {
            @Override
            public void sendFeedback(Component message) {
                source.sendFeedback(message);
            }

            @Override
            public void sendError(Component message) {
                source.sendError(message);
            }
        };
    }

    @Override
    public <T extends CustomPacketPayload> void setClientboundHandler(CustomPacketPayload.Type<T> type, Consumer<T> handler) {
        // The networking context is discarded; the handler sees only the payload.
        ClientPlayNetworking.registerGlobalReceiver(type, (payload, context) -> handler.accept(payload));
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        ClientPlayNetworking.send(payload);
    }

    @Override
    public boolean canSendToServer(CustomPacketPayload.Type<?> type) {
        // True only when the connected server has declared that it accepts this payload type.
        return ClientPlayNetworking.canSend(type);
    }

    /** Runs a callback when client resources reload; prepares nothing. */
    private static final class InvalidatingReloadListener extends SimplePreparableReloadListener<Void> {
        private final Runnable onReload;

        private InvalidatingReloadListener(Runnable onReload) {
            this.onReload = onReload;
        }

        @Override
        protected Void prepare(ResourceManager resourceManager, ProfilerFiller profiler) {
            // There is nothing to load, so the prepare stage returns null and the work happens in
            // apply.
            return null;
        }

        @Override
        protected void apply(Void preparation, ResourceManager resourceManager, ProfilerFiller profiler) {
            onReload.run();
        }
    }
}
