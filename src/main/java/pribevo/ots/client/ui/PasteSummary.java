/*
 * Summarises what pasting a scene object would place: block count, number of distinct block ids,
 * bounding-box size and paste mode, plus labels, a time estimate and a confirmation check for the
 * UI. of makes one pass over the mesh's packed-key map, decoding each key into coordinates and
 * widening a min/max box while collecting block ids into a set.
 */
package pribevo.ots.client.ui;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.Locale;

import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.config.OtsServerConfig;
import pribevo.ots.core.block.BlockMesh;
import pribevo.ots.core.common.VoxelKey;
import pribevo.ots.net.PasteMode;

/** What is about to be placed by a paste. */
public record PasteSummary(
	int blockCount, int uniqueBlocks, int sizeX, int sizeY, int sizeZ, PasteMode pasteMode
) {
	/** Pastes of at least this many blocks ask for confirmation. */
	public static final int CONFIRM_THRESHOLD = 10_000;

	/**
	 * Converts the configured blocks per tick into blocks per second.
	 */
	private static final int TICKS_PER_SECOND = 20;

	public static PasteSummary of(SceneObject object) {
		BlockMesh mesh = object.blocks();
		Long2LongOpenHashMap blocks = mesh.blocks();
		IntOpenHashSet distinctIds = new IntOpenHashSet();
		// Extremes start inverted so the first block sets both bounds.
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int minZ = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		int maxZ = Integer.MIN_VALUE;
		ObjectIterator<Long2LongMap.Entry> iterator = blocks
			.long2LongEntrySet()
			.iterator();
		while (iterator.hasNext()) {
			Long2LongMap.Entry entry = iterator.next();
			long key = entry.getLongKey();
			distinctIds.add(BlockMesh.getBlockId(entry.getLongValue()));
			int x = VoxelKey.unpackX(key);
			int y = VoxelKey.unpackY(key);
			int z = VoxelKey.unpackZ(key);
			minX = Math.min(minX, x);
			minY = Math.min(minY, y);
			minZ = Math.min(minZ, z);
			maxX = Math.max(maxX, x);
			maxY = Math.max(maxY, y);
			maxZ = Math.max(maxZ, z);
		}
		// Checked after the loop because with no blocks the sentinels stay in place and max minus
		// min would overflow into a meaningless size.
		if (blocks.isEmpty()) {
			return new PasteSummary(0, 0, 0, 0, 0, object.pasteMode());
		}
		// Sizes are inclusive: x from 3 to 7 gives 5.
		return new PasteSummary(
			blocks.size(),
			distinctIds.size(),
			maxX - minX + 1,
			maxY - minY + 1,
			maxZ - minZ + 1,
			object.pasteMode()
		);
	}

	public String blockCountLabel() {
		// Locale.ROOT fixes comma grouping whatever the user's locale: 12345 becomes "12,345".
		return String.format(Locale.ROOT, "%,d", blockCount);
	}

	public String sizeLabel() {
		return sizeX + "x" + sizeY + "x" + sizeZ + " blocks";
	}

	/** Rounded up to whole seconds, never less than one. */
	public int estimatedSeconds() {
		// Uses the default config values, not any settings received from a server.
		int perSecond = OtsServerConfig.defaults().blocksPerTick() * TICKS_PER_SECOND;
		// Ceiling division: if perSecond were 1000, 2500 blocks give (2500 + 999) / 1000 = 3; zero
		// blocks give 0, raised to 1.
		return Math.max(1, (blockCount + perSecond - 1) / perSecond);
	}

	public boolean needsConfirmation() {
		return blockCount >= CONFIRM_THRESHOLD;
	}

	public String pasteModeLabel() {
		// A switch expression with no default, so any new PasteMode constant must get a case here
		// before this compiles.
		return switch (pasteMode) {
			case REPLACE_ALL -> "Replace All, overwrites whatever is already there";
			case KEEP_SOLID -> "Keep Solid, leaves existing terrain intact";
		};
	}
}
