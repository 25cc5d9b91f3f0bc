package pribevo.ots.core.block.modifiers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

import pribevo.ots.core.block.BlockAtlas;
import pribevo.ots.core.block.BlockMesh;
import pribevo.ots.core.common.ColorOklab;

/**
 * Enforces a minimum block count by reassigning rare blocks to their
 * Oklab-nearest block that already has &ge; {@code minCount} occurrences.
 * If no such block exists, the Oklab-nearest remaining block is used instead.
 *
 * <p>{@code reassign(mesh, rareId, targetId)} rewrites <em>every</em> block
 * carrying {@code rareId}, so rare blocks whose nearest replacement is itself
 * still rare can chain-merge their counts together. The loop always targets the
 * current rarest block below the threshold and stops once none is left, or when
 * no other block remains to merge into.
 */
public final class MinBlockCountApplier {

    private MinBlockCountApplier() {}

    public static void apply(BlockMesh mesh, BlockAtlas atlas, long minCount) {
        Map<Integer, Long> freq = new HashMap<>();
        for (long packed : mesh.blocks().values()) {
            freq.merge(BlockMesh.getBlockId(packed), 1L, Long::sum);
        }

        // Each pass removes one id from freq, so the loop ends after at most as many passes as
        // there were distinct ids.
        while (true) {
            Integer rarestId = rarestBelowThreshold(freq, minCount);
            if (rarestId == null) break;

            int rarestColour = BlockColourAverage.averageColour(atlas, rarestId);

            // The first search prefers targets already at the threshold; the fallback accepts any
            // other id, even another rare one, whose count then grows.
            Integer bestId = nearestId(freq, atlas, rarestId, rarestColour, id -> freq.get(id) >= minCount);
            if (bestId == null) bestId = nearestId(freq, atlas, rarestId, rarestColour, id -> true);
            // Only reached when the rarest id is the last one left, so a mesh with a single block
            // type stays below the threshold.
            if (bestId == null) break;

            long replacedCount = reassign(mesh, rarestId, bestId);
            // Merging the moved count keeps freq matching the mesh without recounting; for example
            // 3 blocks moved onto an id with 10 gives 13.
            freq.merge(bestId, replacedCount, Long::sum);
            freq.remove(rarestId);
        }
    }

    private static Integer rarestBelowThreshold(Map<Integer, Long> freq, long minCount) {
        Integer rarestId = null;
        long rarestCount = Long.MAX_VALUE;
        for (Map.Entry<Integer, Long> entry : freq.entrySet()) {
            // Strict comparison means a tie keeps whichever id the HashMap iterates first.
            if (entry.getValue() < minCount && entry.getValue() < rarestCount) {
                rarestId = entry.getKey();
                rarestCount = entry.getValue();
            }
        }
        return rarestId;
    }

    private static Integer nearestId(Map<Integer, Long> freq, BlockAtlas atlas, int excludeId,
                                     int targetColour, IntPredicate include) {
        Integer bestId = null;
        float bestDistance = Float.MAX_VALUE;
        for (int id : freq.keySet()) {
            if (id == excludeId || !include.test(id)) continue;
            // Distances are squared, which keeps the same ordering as plain distance.
            float distance = ColorOklab.distanceSquaredSrgb(targetColour, BlockColourAverage.averageColour(atlas, id));
            if (distance < bestDistance) {
                bestDistance = distance;
                bestId = id;
            }
        }
        return bestId;
    }

    /**
     * Ids are collected first and changed afterwards so the mesh map is not changed while its
     * entries are iterated. Returns how many blocks were rewritten.
     */
    private static long reassign(BlockMesh mesh, int fromId, int toId) {
        List<Long> hashes = new ArrayList<>();
        for (var entry : mesh.blocks().long2LongEntrySet()) {
            if (BlockMesh.getBlockId(entry.getLongValue()) == fromId) {
                hashes.add(entry.getLongKey());
            }
        }
        for (long hash : hashes) {
            mesh.setBlockId(hash, toId);
        }
        return hashes.size();
    }
}
