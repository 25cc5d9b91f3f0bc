/*
 * Carries a client request to undo an earlier apply session, naming both this request's own
 * session id and the id of the session to undo.
 */
package pribevo.ots.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client → server. Asks the server to undo the apply session named by {@code targetSessionId}. */
public record UndoBeginPayload(long sessionId, long targetSessionId)
        implements CustomPacketPayload {

    public static final Type<UndoBeginPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ots", "undo_begin"));

    /**
     * Both ids are varlongs; the field order fixes which long is read as the request's id and
     * which as the target.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UndoBeginPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_LONG, UndoBeginPayload::sessionId,
                    ByteBufCodecs.VAR_LONG, UndoBeginPayload::targetSessionId,
                    UndoBeginPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
