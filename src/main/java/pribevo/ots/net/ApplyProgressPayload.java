/*
 * Reports how many blocks a session has placed out of its total, as a payload record whose codec
 * writes the session id, placed and total in that order.
 */
package pribevo.ots.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server → client. Progress of a placing session. */
public record ApplyProgressPayload(long sessionId, int placed, int total)
        implements CustomPacketPayload {

    public static final Type<ApplyProgressPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ots", "apply_progress"));

    /**
     * Both counts are varints, so values under 128 take one byte each on the wire.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ApplyProgressPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_LONG, ApplyProgressPayload::sessionId,
                    ByteBufCodecs.VAR_INT,  ApplyProgressPayload::placed,
                    ByteBufCodecs.VAR_INT,  ApplyProgressPayload::total,
                    ApplyProgressPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
