package pribevo.ots.client.render.block;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import pribevo.ots.core.common.VoxelKey;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Incremental which-keys-collide collection for the blocks ghost's face culling:
 * keys are tested for collision in fixed-size batches per call so one sweep is
 * spread over several frames.
 */
public final class GhostOccupancyScanner {
    /** Keys probed per call. */
    private static final int KEYS_PER_FRAME = 1 << 16;

    /** Minimum time between the end of one sweep and the start of the next. */
    private static final long RESWEEP_INTERVAL_MILLIS = 1000L;

    /**
     * Identity tells a new grid apart from the current one. Mutating the same map in place does
     * not trigger a fresh key snapshot.
     */
    private Long2LongOpenHashMap keySource;
    private long[] keys = new long[0];
    private int dx;
    private int dy;
    private int dz;
    private int cursor;
    private boolean sweeping;
    private long lastSweepMillis;
    private LongOpenHashSet building = new LongOpenHashSet();
    private LongOpenHashSet occupied = new LongOpenHashSet();
    private int version;

    /** Keys whose world position collides, from the last completed sweep. */
    public LongOpenHashSet occupied() {
        return this.occupied;
    }

    /** Bumped when the occupied set changes, so callers can rebuild meshes per state only. */
    public int version() {
        return this.version;
    }

    public void advance(final Long2LongOpenHashMap grid, final int dx, final int dy, final int dz, final Level level) {
        if (grid != this.keySource) {
            this.keySource = grid;
            this.keys = grid.keySet().toLongArray();
            // Clears stale occupancy from the old grid at once, and bumps the version only if
            // something was actually cleared.
            if (!this.occupied.isEmpty()) {
                this.occupied = new LongOpenHashSet();
                this.version++;
            }
            restart(dx, dy, dz);
        } else if (dx != this.dx || dy != this.dy || dz != this.dz) {
            restart(dx, dy, dz);
        } else if (!this.sweeping) {
            // An idle scanner starts a new sweep at most once per interval.
            if (System.currentTimeMillis() - this.lastSweepMillis < RESWEEP_INTERVAL_MILLIS) {
                return;
            }
            this.sweeping = true;
        }

        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // At most 65,536 keys are probed per call. For example, 200,000 keys take 4 calls.
        final int end = Math.min(this.cursor + KEYS_PER_FRAME, this.keys.length);
        for (; this.cursor < end; this.cursor++) {
            final long key = this.keys[this.cursor];
            pos.set(
                VoxelKey.unpackX(key) + dx,
                VoxelKey.unpackY(key) + dy,
                VoxelKey.unpackZ(key) + dz);
            final BlockState state = level.getBlockState(pos);
            // A key counts as occupied when its world block has a non-empty collision shape.
            if (!state.getCollisionShape(level, pos).isEmpty()) {
                this.building.add(key);
            }
        }

        if (this.cursor == this.keys.length) {
            this.sweeping = false;
            this.cursor = 0;
            this.lastSweepMillis = System.currentTimeMillis();
            if (this.building.equals(this.occupied)) {
                // No delta, no version bump: a rebuild here would walk every ghost
                // block for identical output.
                this.building.clear();
            } else {
                // Swaps in the new set instead of copying it. The old occupied set stays unchanged
                // for any caller still holding it.
                this.occupied = this.building;
                this.building = new LongOpenHashSet();
                this.version++;
            }
        }
    }

    private void restart(final int dx, final int dy, final int dz) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
        this.cursor = 0;
        // A restart drops partial results, but occupied keeps serving the last completed sweep.
        this.building.clear();
        this.sweeping = true;
    }
}
