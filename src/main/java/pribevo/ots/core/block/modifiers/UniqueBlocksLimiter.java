/*
 * Counts the occurrences of each block id once. It then repeatedly folds the least frequent id
 * into the id whose averaged face colour lies closest in Oklab, rewriting those mesh entries and
 * updating the frequency map in place. Each pass removes exactly one distinct id until at most
 * maxUnique remain.
 */
package pribevo.ots.core.block.modifiers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pribevo.ots.core.block.BlockAtlas;
import pribevo.ots.core.block.BlockMesh;
import pribevo.ots.core.common.ColorOklab;

/**
 * Enforces a maximum unique-block count by iteratively reassigning the rarest
 * block to its Oklab-nearest surviving neighbour until the limit is reached.
 */
public final class UniqueBlocksLimiter {

    private UniqueBlocksLimiter() {}

    public static void apply(BlockMesh mesh, BlockAtlas atlas, int maxUnique) {
        Map<Integer, Long> freq = new HashMap<>();
        for (long packed : mesh.blocks().values()) {
            freq.merge(BlockMesh.getBlockId(packed), 1L, Long::sum);
        }

        // freq is kept in step with the mesh rather than recounted. With a maxUnique of 0 or less,
        // merging stops once a single id is left, because it has no neighbour to merge into.
        while (freq.size() > maxUnique) {
            // Rarest block
            Integer rarestId = null;
            long rarestCount = Long.MAX_VALUE;
            for (Map.Entry<Integer, Long> entry : freq.entrySet()) {
                // Strict less-than means that among equal counts the first id in HashMap iteration
                // order wins.
                if (entry.getValue() < rarestCount) {
                    rarestId = entry.getKey();
                    rarestCount = entry.getValue();
                }
            }
            if (rarestId == null) break;

            // Oklab-nearest surviving block
            int rarestColour = BlockColourAverage.averageColour(atlas, rarestId);
            Integer bestId = null;
            float bestDistance = Float.MAX_VALUE;
            for (int id : freq.keySet()) {
                if (id == rarestId) continue;
                // Squared distance orders candidates the same way as true distance, so it is
                // enough to pick the nearest.
                float distance = ColorOklab.distanceSquaredSrgb(rarestColour, BlockColourAverage.averageColour(atlas, id));
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestId = id;
                }
            }
            if (bestId == null) break;

            // Collect first, mutate after, so the map isn't changed while iterating.
            List<Long> hashes = new ArrayList<>();
            for (var entry : mesh.blocks().long2LongEntrySet()) {
                if (BlockMesh.getBlockId(entry.getLongValue()) == rarestId) {
                    hashes.add(entry.getLongKey());
                }
            }
            for (long hash : hashes) {
                mesh.setBlockId(hash, bestId);
            }

            // The moved count goes to the survivor, so later rarest picks see merged totals. For
            // example, counts {A:10, B:2, C:5} with max 2 merge B into whichever of A or C is
            // nearer; if that is C, the result is {A:10, C:7}.
            freq.merge(bestId, (long) hashes.size(), Long::sum);
            freq.remove(rarestId);
        }
    }
}
