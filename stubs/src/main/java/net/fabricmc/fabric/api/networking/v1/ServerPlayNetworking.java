// Stand-in for Fabric API's ServerPlayNetworking: payload receivers on the server and sends to the in-process client.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static boolean hasReceiver(Identifier id) {
        return RECEIVERS.containsKey(id);
    }

    /** Crosses the clientbound codec now; the client handles the copy on its next tick. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        // The player argument is ignored: the copy always goes to the single in-process client,
        // unlike Fabric, which sends it down that player's connection.
        CustomPacketPayload received = PayloadTypeRegistry.clientboundPlay().transfer(payload);
        Minecraft.getInstance().execute(() -> ClientPlayNetworking.receive(received));
    }

    /** Runs the receiver of a payload that arrived from {@code player}; called on the server thread. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void receive(T payload, ServerPlayer player) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler != null) handler.receive(payload, new Context(player));
    }

    public record Context(ServerPlayer player) {
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }
}
