/*
 * Defines the server's reply to an apply begin as a payload record with its own type id and a
 * codec that writes the session id, the accepted flag and the reason string.
 */
package pribevo.ots.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server → client. Result of an apply_begin. {@code accepted} tells whether the session was
 * accepted; on false {@code reason} explains briefly. */
public record ApplyAckPayload(long sessionId, boolean accepted, String reason)
        implements CustomPacketPayload {

    public static final Type<ApplyAckPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ots", "apply_ack"));

    /**
     * Field order here is the wire order: a varlong session id, one boolean byte, then a
     * length-prefixed UTF-8 string, so both sides must use this exact codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ApplyAckPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_LONG, ApplyAckPayload::sessionId,
                    ByteBufCodecs.BOOL,     ApplyAckPayload::accepted,
                    ByteBufCodecs.STRING_UTF8, ApplyAckPayload::reason,
                    ApplyAckPayload::new);

    /**
     * Returns the shared TYPE constant, which the platform uses to route the payload to its
     * handler.
     */
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
