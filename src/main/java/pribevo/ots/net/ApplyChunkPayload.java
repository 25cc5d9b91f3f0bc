package pribevo.ots.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client → server. One slice of the gzipped body; reassemble chunks 0..n-1 then inflate + decode. */
public record ApplyChunkPayload(long sessionId, int chunkIndex, byte[] body)
        implements CustomPacketPayload {

    /**
     * The channel id must match on both sides; apply chunks travel client to server.
     */
    public static final Type<ApplyChunkPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ots", "apply_chunk"));

    /** The body is bounded to {@link ApplyProtocol#MAX_CHUNK_BYTES}; larger bodies fail in the codec. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ApplyChunkPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_LONG, ApplyChunkPayload::sessionId,
                    ByteBufCodecs.VAR_INT,  ApplyChunkPayload::chunkIndex,
                    ByteBufCodecs.byteArray(ApplyProtocol.MAX_CHUNK_BYTES), ApplyChunkPayload::body,
                    ApplyChunkPayload::new);

    /**
     * Returns the shared constant used for registration and routing.
     */
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
