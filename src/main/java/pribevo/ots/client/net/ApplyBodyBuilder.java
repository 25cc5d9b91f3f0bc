/*
 * Converts a BlockMesh into the arrays that ApplyClientSession hands to ApplyEncoder. Each packed
 * position is shifted by the given offset, and entries are ordered by packed key. Block ids are
 * resolved through the mesh's atlas to registry default states, and their global ids are
 * deduplicated into the palette in first-seen order.
 */
package pribevo.ots.client.net;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2LongMap;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Optional;

import pribevo.ots.core.block.BlockMesh;
import pribevo.ots.core.common.VoxelKey;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

// Builds the apply body: a palette of block-state ids, the offset block positions
// sorted by packed key, and each position's index into the palette.
final class ApplyBodyBuilder {
    private ApplyBodyBuilder() {}

    record Built(int[] palette, long[] sortedKeys, int[] paletteIndices) {}

    static Built build(BlockMesh blocks, int dx, int dy, int dz) {
        int count = blocks.blocks().size();
        long[] keys = new long[count];
        int[] atlasIds = new int[count];
        int i = 0;
        for (Long2LongMap.Entry entry : blocks.blocks().long2LongEntrySet()) {
            long source = entry.getLongKey();
            keys[i] = VoxelKey.pack(
                VoxelKey.unpackX(source) + dx,
                VoxelKey.unpackY(source) + dy,
                VoxelKey.unpackZ(source) + dz
            );
            atlasIds[i] = BlockMesh.getBlockId(entry.getLongValue());
            i++;
        }

        // Indices are boxed so they can be sorted with a comparator over keys, and both parallel
        // arrays are then read through this order.
        Integer[] order = new Integer[count];
        for (int k = 0; k < count; k++) order[k] = k;
        Arrays.sort(order, Comparator.comparingLong(index -> keys[index]));
        long[] sortedKeys = new long[count];
        int[] paletteIndices = new int[count];
        // -1 marks an atlas id that has no slot yet, since real slots start at 0. Example: sorted
        // atlas ids 7, 3, 7, 9 give palette states for 7, 3 and 9, and indices 0, 1, 0, 2.
        Int2IntOpenHashMap atlasToPalette = new Int2IntOpenHashMap();
        atlasToPalette.defaultReturnValue(-1);
        IntArrayList palette = new IntArrayList();
        for (int k = 0; k < count; k++) {
            int sourceIndex = order[k];
            sortedKeys[k] = keys[sourceIndex];
            int atlasId = atlasIds[sourceIndex];
            int slot = atlasToPalette.get(atlasId);
            if (slot == -1) {
                int state = Block.getId(resolveDefaultState(blocks, atlasId));
                slot = palette.size();
                palette.add(state);
                atlasToPalette.put(atlasId, slot);
            }
            paletteIndices[k] = slot;
        }
        return new Built(palette.toIntArray(), sortedKeys, paletteIndices);
    }

    private static BlockState resolveDefaultState(BlockMesh blocks, int atlasId) {
        Optional<String> name = blocks.atlas().getBlockName(atlasId);
        if (name.isEmpty()) {
            // A missing atlas name aborts the whole build instead of leaving a palette entry
            // unresolved.
            throw new IllegalStateException("No block name registered for atlas id " + atlasId + ".");
        }
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(name.get()));
        // Only the block's default state is used, so block-state properties are not carried into
        // the palette.
        return block.defaultBlockState();
    }
}
