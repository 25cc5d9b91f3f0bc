package pribevo.ots.server;

import pribevo.ots.net.PasteMode;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One unit of placement work for the {@link BlockPlacementQueue}: either an apply (placing
 * palette-indexed states) or an undo (replaying recorded previous states).
 * <p>
 * All per-position arrays are index-aligned with {@code keys}, one placement step per position.
 */
final class PlacementJob {

    final long sessionId;

    /** Player to report progress to and, for apply jobs, the owner of the stored undo record. */
    final ServerPlayer player;

    final ServerLevel level;

    /** Apply origin, which the keys are relative to; an undo job takes its apply's origin. */
    final BlockPos origin;

    final long[] keys;

    /**
     * Apply jobs: palette index per position, resolved through {@link #paletteStates}.
     * Undo jobs: null (each position carries its own target state in {@link #replayStates}).
     */
    final int[] paletteIndices;
    final BlockState[] paletteStates;

    /* Undo jobs: the exact state to restore at each position. Null for apply jobs. */
    final BlockState[] replayStates;

    /**
     * Apply jobs: captured on placement, for recording the undo. Undo jobs: null (replaying the
     * undo never records one).
     */
    final BlockState[] capturedPrevious;

    final PasteMode pasteMode;

    /** Next index to place. */
    int cursor;

    /**
     * Every step increments exactly one of placed or skipped, so placed + skipped always equals
     * cursor.
     */
    int placed;
    int skipped;
    /**
     * Counts ticks since the last progress report. It resets to 0 whenever a report is sent.
     */
    int ticksSinceProgress;

    private PlacementJob(long sessionId, ServerPlayer player, ServerLevel level, BlockPos origin,
                         long[] keys, int[] paletteIndices, BlockState[] paletteStates,
                         BlockState[] replayStates, BlockState[] capturedPrevious,
                         PasteMode pasteMode) {
        this.sessionId = sessionId;
        this.player = player;
        this.level = level;
        this.origin = origin;
        this.keys = keys;
        this.paletteIndices = paletteIndices;
        this.paletteStates = paletteStates;
        this.replayStates = replayStates;
        this.capturedPrevious = capturedPrevious;
        this.pasteMode = pasteMode;
    }

    static PlacementJob forApply(long sessionId, ServerPlayer player, ServerLevel level,
                                 BlockPos origin, long[] keys, int[] paletteIndices,
                                 BlockState[] paletteStates, PasteMode pasteMode) {
        // Sized to keys. Entries stay null for positions that were skipped.
        return new PlacementJob(sessionId, player, level, origin, keys, paletteIndices, paletteStates,
                null, new BlockState[keys.length], pasteMode);
    }

    static PlacementJob forUndo(long sessionId, ServerPlayer player, ServerLevel level,
                                BlockPos origin, long[] keys, BlockState[] previousStates) {
        // Undo always uses REPLACE_ALL, so restoring overwrites whatever stands there now. A null
        // capture array means no new undo record is made.
        return new PlacementJob(sessionId, player, level, origin, keys, null, null,
                previousStates, null, PasteMode.REPLACE_ALL);
    }

    /**
     * Undo jobs return the recorded state, which is null where the apply skipped. The caller then
     * skips that position.
     */
    BlockState stateToPlace(int index) {
        return replayStates != null
                ? replayStates[index]
                : paletteStates[paletteIndices[index]];
    }

    boolean capturesUndo() {
        return capturedPrevious != null;
    }

    /**
     * Also true for an empty keys array, so such a job finishes on its first visit.
     */
    boolean isDone() {
        return cursor >= keys.length;
    }
}
