package pribevo.ots.platform;

import java.nio.file.Path;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The loader-facing integration point. Each loader supplies a concrete implementation that is
 * discovered through {@link java.util.ServiceLoader} by {@link Platform#get()}.
 * <p>
 * It covers the environment differences between loaders: filesystem locations, payload
 * registration and sending, and server event hooks.
 */
public interface OtsPlatform {

    /** The game directory. */
    Path gameDir();

    /** The {@code config/} directory of the current environment. */
    Path configDir();

    /** Whether the game is running in a development environment. */
    boolean isDevelopmentEnvironment();

    /** The mod version string. */
    String modVersion();

    /** Runs {@code handler} at the end of every server tick. */
    void onServerTickEnd(Consumer<MinecraftServer> handler);

    /** Runs {@code handler} with the player when a player disconnects from the server. */
    void onServerPlayerDisconnect(Consumer<ServerPlayer> handler);

    /** Registers a serverbound (client to server) payload and its handler on this loader. */
    <T extends CustomPacketPayload> void registerServerbound(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            BiConsumer<T, ServerPlayer> handler);

    /** Registers a clientbound (server to client) payload on this loader. */
    <T extends CustomPacketPayload> void registerClientbound(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec);

    /**
     * Sends {@code payload} to the given player. Only valid for payloads registered via
     * {@link #registerClientbound}.
     */
    void sendToPlayer(ServerPlayer player, CustomPacketPayload payload);

}
