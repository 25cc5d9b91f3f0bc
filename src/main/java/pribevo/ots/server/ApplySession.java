package pribevo.ots.server;

import pribevo.ots.net.PasteMode;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * One in-flight chunked apply transfer, from {@code ApplyBegin} until the last {@code ApplyChunk} arrives.
 * Holds raw chunk bytes in slots; the decode + queue handoff happens on a worker thread once the
 * last chunk lands (see {@link ApplySessionManager}).
 */
final class ApplySession {

    final long sessionId;
    final ServerPlayer player;
    final ServerLevel level;
    final BlockPos origin;
    final int totalBlocks;
    final int totalChunks;
    final PasteMode pasteMode;

    /** Received chunk bodies, indexed by {@link pribevo.ots.net.ApplyChunkPayload#chunkIndex()}. */
    final byte[][] chunks;

    /** Last time any chunk arrived, for idle timeout sweeping. */
    volatile long lastActivityMs;

    ApplySession(long sessionId, ServerPlayer player, ServerLevel level, BlockPos origin,
                 int totalBlocks, int totalChunks, PasteMode pasteMode) {
        this.sessionId = sessionId;
        this.player = player;
        this.level = level;
        this.origin = origin;
        this.totalBlocks = totalBlocks;
        this.totalChunks = totalChunks;
        this.pasteMode = pasteMode;
        // There is one slot per chunk, and each stays null until that chunk arrives. A repeated
        // index overwrites its slot, so completeness counts distinct indices, not arrivals.
        this.chunks = new byte[totalChunks][];
        // The idle clock starts at creation, so a begin that is never followed by chunks still
        // times out.
        this.lastActivityMs = System.currentTimeMillis();
    }

    /**
     * True only when every slot is filled. Each call scans all totalChunks slots.
     */
    boolean isComplete() {
        for (byte[] chunk : chunks) if (chunk == null) return false;
        return true;
    }
}
