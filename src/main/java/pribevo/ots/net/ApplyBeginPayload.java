/*
 * Carries the client's request to open an apply session: the session id, the origin block
 * position, the announced block and chunk counts and the paste mode, encoded in that order by one
 * composite codec.
 */
package pribevo.ots.net;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client → server. Opens an apply session and announces the chunk count of what follows. */
public record ApplyBeginPayload(long sessionId, BlockPos origin, int totalBlocks,
                                int totalChunks, PasteMode pasteMode)
        implements CustomPacketPayload {

    /**
     * The namespace and path together form the channel id, which must match on client and server
     * for this payload to be routed.
     */
    public static final Type<ApplyBeginPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ots", "apply_begin_v2"));

    /**
     * The counts go as varints, so values under 128 take one byte each, and pasteMode goes as its
     * ordinal through PasteMode's own codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ApplyBeginPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_LONG, ApplyBeginPayload::sessionId,
                    BlockPos.STREAM_CODEC,  ApplyBeginPayload::origin,
                    ByteBufCodecs.VAR_INT,  ApplyBeginPayload::totalBlocks,
                    ByteBufCodecs.VAR_INT,  ApplyBeginPayload::totalChunks,
                    PasteMode.STREAM_CODEC, ApplyBeginPayload::pasteMode,
                    ApplyBeginPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
