/*
 * Counts how many mesh entries carry each block id and names each id through the atlas. It then
 * returns the total entry count, the number of distinct ids, and per-name counts sorted from most
 * to least common.
 */
package pribevo.ots.core.block.modifiers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pribevo.ots.core.block.BlockAtlas;
import pribevo.ots.core.block.BlockMesh;

public record BlockBreakdown(int totalCount, int uniqueCount, List<Entry> perBlock) {

    public record Entry(String blockName, int count) {}

    public static BlockBreakdown compute(BlockMesh mesh, BlockAtlas atlas) {
        Map<Integer, Integer> counts = new HashMap<>();
        int total = 0;
        for (var entry : mesh.blocks().long2LongEntrySet()) {
            int id = BlockMesh.getBlockId(entry.getLongValue());
            counts.merge(id, 1, Integer::sum);
            total++;
        }

        List<Entry> entries = new ArrayList<>();
        for (var kv : counts.entrySet()) {
            // Ids the atlas cannot name fall back to "unknown", so two such ids appear as two
            // separate "unknown" entries.
            String name = atlas.getBlockName(kv.getKey()).orElse("unknown");
            entries.add(new Entry(name, kv.getValue()));
        }
        // Sorting by count descending puts the most used block first.
        entries.sort(Comparator.comparingInt(Entry::count).reversed());

        return new BlockBreakdown(total, counts.size(), entries);
    }
}
