/*
 * Defines the final server message of a session, carrying the session id, counts of placed and
 * skipped blocks, and an error string, all written by one composite codec in that order.
 */
package pribevo.ots.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server → client. Terminal: the session is complete. */
public record ApplyDonePayload(long sessionId, int placed, int skipped, String error)
        implements CustomPacketPayload {

    public static final Type<ApplyDonePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ots", "apply_done"));

    /**
     * Both counts are varints; the error is a length-prefixed UTF-8 string written last, after
     * both counts.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ApplyDonePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_LONG, ApplyDonePayload::sessionId,
                    ByteBufCodecs.VAR_INT,  ApplyDonePayload::placed,
                    ByteBufCodecs.VAR_INT,  ApplyDonePayload::skipped,
                    ByteBufCodecs.STRING_UTF8, ApplyDonePayload::error,
                    ApplyDonePayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
