/*
 * Acknowledges one received chunk of an apply session by session id and chunk index, with a codec
 * that writes both as varints in that order.
 */
package pribevo.ots.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server → client. Acknowledges one chunk. */
public record ApplyChunkAckPayload(long sessionId, int chunkIndex) implements CustomPacketPayload {

    public static final Type<ApplyChunkAckPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ots", "apply_chunk_ack"));

    /**
     * The chunk index is a plain varint; indices count up from zero, so small ones take one byte,
     * while a negative value would take five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ApplyChunkAckPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_LONG, ApplyChunkAckPayload::sessionId,
                    ByteBufCodecs.VAR_INT,  ApplyChunkAckPayload::chunkIndex,
                    ApplyChunkAckPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
