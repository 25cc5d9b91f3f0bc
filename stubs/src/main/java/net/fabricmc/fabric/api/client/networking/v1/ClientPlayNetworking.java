// Stand-in for Fabric API's ClientPlayNetworking: payload receivers on the client and sends to the in-process server.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** True while connected to a server that receives this payload type. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null && minecraft.getSingleplayerServer() != null
                && ServerPlayNetworking.hasReceiver(type.id());
    }

    /** Crosses the serverbound codec now; the server handles the copy on its next tick. */
    public static void send(CustomPacketPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        IntegratedServer server = minecraft.getSingleplayerServer();
        if (server == null || minecraft.player == null) throw new IllegalStateException("Not connected to a server.");
        // A codec error throws here, on the caller's thread. Under Fabric API encoding happens
        // later, on the network side.
        CustomPacketPayload received = PayloadTypeRegistry.serverboundPlay().transfer(payload);
        ServerPlayer sender = server.getPlayerList().getPlayer(minecraft.player.getUUID());
        server.execute(() -> ServerPlayNetworking.receive(received, sender));
    }

    /** Runs the receiver of a payload that arrived from the server; called on the client thread. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void receive(T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler != null) handler.receive(payload, new Context());
    }

    /** What a receiver is handed besides the payload; the mod's receivers use none of it. */
    public record Context() {
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }
}
