// Stand-in for Fabric API's PayloadTypeRegistry: the codec of each play payload id, per direction.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.handler.codec.DecoderException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry SERVERBOUND = new PayloadTypeRegistry();
    private static final PayloadTypeRegistry CLIENTBOUND = new PayloadTypeRegistry();

    private final Map<Identifier, StreamCodec<? super RegistryFriendlyByteBuf, ?>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry() {
    }

    public static PayloadTypeRegistry serverboundPlay() {
        return SERVERBOUND;
    }

    public static PayloadTypeRegistry clientboundPlay() {
        return CLIENTBOUND;
    }

    /**
     * This returns nothing, whereas Fabric API's register returns the registered
     * CustomPacketPayload.TypeAndCodec.
     */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
                                                         StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) {
            throw new IllegalArgumentException("Payload type " + type.id() + " is already registered.");
        }
    }

    public boolean isRegistered(Identifier id) {
        return codecs.containsKey(id);
    }

    /** What the peer receives: {@code payload} written to a buffer with its codec and read back. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> T transfer(T payload) {
        // Fabric API's PayloadTypeRegistry has no such method; this in-memory encode and decode
        // takes the place of sending over a connection.
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec =
                (StreamCodec<? super RegistryFriendlyByteBuf, T>) codecs.get(payload.type().id());
        if (codec == null) throw new IllegalArgumentException("Payload type " + payload.type().id() + " is not registered.");
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, payload);
        T received = codec.decode(buf);
        if (buf.isReadable()) throw new DecoderException(buf.readableBytes() + " bytes left after reading " + payload.type().id());
        return received;
    }
}
