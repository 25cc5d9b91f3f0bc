package pribevo.ots.fabric;

import java.nio.file.Path;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import pribevo.ots.Ots;
import pribevo.ots.platform.OtsPlatform;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** {@link OtsPlatform} over Fabric Loader and the Fabric API server events and networking. */
public final class FabricPlatform implements OtsPlatform {
    @Override
    public Path gameDir() {
        return FabricLoader.getInstance().getGameDir();
    }

    @Override
    public Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return FabricLoader.getInstance().isDevelopmentEnvironment();
    }

    @Override
    public String modVersion() {
        // The loader always holds the running mod, so its container is present; the version is the
        // one fabric.mod.json declares.
        return FabricLoader.getInstance().getModContainer(Ots.MOD_ID).orElseThrow()
                .getMetadata().getVersion().getFriendlyString();
    }

    @Override
    public void onServerTickEnd(Consumer<MinecraftServer> handler) {
        // handler::accept adapts the Consumer to Fabric's own listener type. Each call adds
        // another listener.
        ServerTickEvents.END_SERVER_TICK.register(handler::accept);
    }

    @Override
    public void onServerPlayerDisconnect(Consumer<ServerPlayer> handler) {
        // Fabric passes the connection's packet listener. Only its player reaches the handler, and
        // the server argument is dropped.
        ServerPlayConnectionEvents.DISCONNECT.register((listener, server) -> handler.accept(listener.player));
    }

    @Override
    public <T extends CustomPacketPayload> void registerServerbound(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            BiConsumer<T, ServerPlayer> handler) {
        // Fabric runs play receivers on the server thread, so handlers may touch the world
        // directly; the network context is reduced to its player.
        PayloadTypeRegistry.serverboundPlay().register(type, codec);
        // The type and codec are registered before the receiver, because Fabric refuses a receiver
        // for a payload type that has no registered codec.
        ServerPlayNetworking.registerGlobalReceiver(type, (payload, context) -> handler.accept(payload, context.player()));
    }

    @Override
    public <T extends CustomPacketPayload> void registerClientbound(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        // Only the codec is registered here, because the server only encodes this type and the
        // receiver lives on the client.
        PayloadTypeRegistry.clientboundPlay().register(type, codec);
    }

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        ServerPlayNetworking.send(player, payload);
    }
}
