package pribevo.ots.server;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A recorded applied build, sufficient to replay the exact previous block states.
 * {@code keys} and {@code previousStates} are index-aligned: position {@code i} originally held
 * {@code previousStates[i]}.
 */
final class UndoRecord {

    final UUID playerId;
    final ServerLevel level;
    /** The apply's origin, which {@code keys} are relative to. */
    final BlockPos origin;
    /**
     * Holds every position of the apply, including ones it skipped.
     */
    final long[] keys;
    /**
     * Null at positions the apply skipped. The undo job skips them too, leaving those blocks as
     * they are.
     */
    final BlockState[] previousStates;

    UndoRecord(UUID playerId, ServerLevel level, BlockPos origin, long[] keys, BlockState[] previousStates) {
        this.playerId = playerId;
        this.level = level;
        this.origin = origin;
        this.keys = keys;
        this.previousStates = previousStates;
    }
}
