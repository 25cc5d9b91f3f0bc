package pribevo.ots.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Bounded, in-memory map of applied-build sessions to the block states each one replaced. It
 * lives only in server process memory and is lost when the server stops; the oldest record is
 * evicted once more than {@link #MAX_RECORDS} are held.
 */
final class UndoManager {

    private static final int MAX_RECORDS = 64;

    /**
     * Insertion order, not access order, so eviction drops the earliest stored record and take
     * never refreshes one. Storing a 65th record evicts the first.
     */
    private static final Map<Long, UndoRecord> RECORDS = new LinkedHashMap<>(16, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, UndoRecord> eldest) {
            return size() > MAX_RECORDS;
        }
    };

    private UndoManager() {}

    static synchronized void store(long sessionId, UUID playerId, ServerLevel level,
                                   BlockPos origin, long[] keys, BlockState[] previousStates) {
        // Storing under an existing id replaces the record but keeps its original place in
        // eviction order.
        RECORDS.put(sessionId, new UndoRecord(playerId, level, origin, keys, previousStates));
    }

    /** Removes and returns the record for {@code sessionId} if it belongs to {@code playerId}. */
    static synchronized UndoRecord take(long sessionId, UUID playerId) {
        UndoRecord record = RECORDS.get(sessionId);
        // A mismatched owner leaves the record in place for its real owner.
        if (record == null || !record.playerId.equals(playerId)) return null;
        RECORDS.remove(sessionId);
        return record;
    }
}
