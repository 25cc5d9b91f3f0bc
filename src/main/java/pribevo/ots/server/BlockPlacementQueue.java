/*
 * Places queued apply and undo jobs into the world on the server thread, first in first out,
 * sharing one per-tick block budget across them. Jobs arrive from the decode thread and from undo
 * requests, so every access to the deque locks on it, while each job's cursor and counters are
 * advanced only inside the tick. A finished apply job that placed anything stores its undo record.
 */
package pribevo.ots.server;

import java.util.ArrayDeque;
import java.util.Deque;

import pribevo.ots.config.OtsServerConfig;
import pribevo.ots.core.common.VoxelKey;
import pribevo.ots.net.ApplyDonePayload;
import pribevo.ots.net.ApplyProgressPayload;
import pribevo.ots.net.ApplyProtocol;
import pribevo.ots.net.PasteMode;
import pribevo.ots.platform.Platform;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The single global queue of placement work that drains up to {@code blocksPerTick} blocks on the
 * server thread every tick across all queued jobs (apply and undo both).
 */
final class BlockPlacementQueue {

    /** Flags 18 = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE. */
    private static final int PLACEMENT_FLAGS = 18;

    /**
     * The head job stays at the head until finished, so a partly placed job resumes at its cursor
     * next tick.
     */
    private static final Deque<PlacementJob> JOBS = new ArrayDeque<>();

    private BlockPlacementQueue() {}

    static void enqueue(PlacementJob job) {
        synchronized (JOBS) {
            JOBS.addLast(job);
        }
    }

    static void tick(MinecraftServer server) {
        // Example: with a budget of 1000 and 300 keys left in the head job, it places 300 and
        // finishes, and the next job gets the remaining 700.
        int budget = OtsServerConfig.get().blocksPerTick();
        while (budget > 0) {
            PlacementJob job;
            synchronized (JOBS) {
                // Peek rather than poll, so the job is removed only once finished while enqueue
                // keeps appending.
                job = JOBS.peekFirst();
            }
            if (job == null) return;

            // A job with no keys gets a step of 0, is done at once and still sends its done
            // report.
            int step = Math.min(budget, job.keys.length - job.cursor);
            placeRange(job, step);
            budget -= step;

            boolean finished = job.isDone();
            // Only the job being drained counts ticks, so jobs waiting behind it send no progress,
            // and a finished job always reports regardless of the interval.
            job.ticksSinceProgress++;
            if (finished || job.ticksSinceProgress >= ApplyProtocol.PROGRESS_INTERVAL_TICKS) {
                report(server, job, finished);
                job.ticksSinceProgress = 0;
            }

            if (finished) {
                synchronized (JOBS) {
                    JOBS.pollFirst();
                }
                // Undo jobs never capture, so replaying an undo never records a new one.
                if (job.capturesUndo() && job.placed > 0) {
                    UndoManager.store(job.sessionId, job.player.getUUID(), job.level,
                            job.origin, job.keys, job.capturedPrevious);
                }
            }
        }
    }

    private static void placeRange(PlacementJob job, int count) {
        ServerLevel level = job.level;
        int end = job.cursor + count;
        while (job.cursor < end) {
            long key = job.keys[job.cursor];
            int x = VoxelKey.unpackX(key) + job.origin.getX();
            int y = VoxelKey.unpackY(key) + job.origin.getY();
            int z = VoxelKey.unpackZ(key) + job.origin.getZ();
            BlockPos pos = new BlockPos(x, y, z);

            // Positions outside the height range or world border, or in unloaded chunks, are
            // skipped and leave their captured previous state null.
            if (y < level.getMinY() || y > level.getMaxY()
                    || !level.getWorldBorder().isWithinBounds(pos)
                    || !level.isLoaded(pos)) {
                job.skipped++;
                job.cursor++;
                continue;
            }

            BlockState toPlace = job.stateToPlace(job.cursor);
            // An undo replays null wherever its apply skipped a position, so those positions are
            // skipped again.
            if (toPlace == null) {
                job.skipped++;
                job.cursor++;
                continue;
            }

            BlockState existing = level.getBlockState(pos);
            // KEEP_SOLID keeps any block with a collision shape.
            if (job.pasteMode == PasteMode.KEEP_SOLID && !existing.getCollisionShape(level, pos).isEmpty()) {
                job.skipped++;
                job.cursor++;
                continue;
            }

            // Captured before setBlock so the undo restores exactly what was overwritten.
            if (job.capturesUndo()) {
                job.capturedPrevious[job.cursor] = existing;
            }
            level.setBlock(pos, toPlace, PLACEMENT_FLAGS);
            job.placed++;
            job.cursor++;
        }
    }

    private static void report(MinecraftServer server, PlacementJob job, boolean finished) {
        // Resolved at send time, not enqueue time, the builder may have disconnected mid-job.
        ServerPlayer player = server.getPlayerList().getPlayer(job.player.getUUID());
        if (player == null) return;
        if (finished) {
            Platform.get().sendToPlayer(player,
                    new ApplyDonePayload(job.sessionId, job.placed, job.skipped, ""));
        } else {
            Platform.get().sendToPlayer(player,
                    new ApplyProgressPayload(job.sessionId, job.placed, job.keys.length));
        }
    }
}
