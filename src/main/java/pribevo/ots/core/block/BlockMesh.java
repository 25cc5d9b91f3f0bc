package pribevo.ots.core.block;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import pribevo.ots.core.common.Neighbourhood;
import pribevo.ots.core.common.VoxelKey;

/**
 * Mapping of voxel coordinates to block data.
 */
public final class BlockMesh {

	private final Long2LongOpenHashMap blocks = new Long2LongOpenHashMap();

	private Neighbourhood.Calculations neighbourCalcs;

	private final BlockAtlas atlas;

	public BlockMesh(final Neighbourhood.Calculations neighbourCalcs, final BlockAtlas atlas) {
		this.neighbourCalcs = neighbourCalcs;
		this.atlas = atlas;
	
		// A missing key reads as 0, which is id 0 with no relay bits set; use containsKey to tell
		// an absent voxel from a present one.
		blocks.defaultReturnValue(0L);
	}

	/** Returns the atlas this mesh maps ids through. */
	public BlockAtlas atlas() {
		return atlas;
	}

	public void setBlockWithNeighbours(final int x, final int y, final int z, final int blockId, final Neighbourhood.Calculations sourceCalcs, final long sourceNeighbours) {
		long neighbours = sourceNeighbours;

		// Only relays that the source did not compute are looked up here; when the source computed
		// the same or more, its bits are used unchanged.
		if (neighbourCalcs.ordinal() > sourceCalcs.ordinal()) {
			// The first six relays are the cardinal ones, so a CARDINAL source already has them
			// and the loop starts from 6.
			final int relayStart = sourceCalcs == Neighbourhood.Calculations.CARDINAL ? 6 : 0; // Skip relays already known
			final int relayCount = switch (sourceCalcs) {
				case NONE -> Neighbourhood.relayCountFor(neighbourCalcs); // All relays now required
				case CARDINAL -> Neighbourhood.RELAYS.length; // Diagonals now required
				case FULL -> 0;
			};

			for (int i = relayStart; i < relayCount; ++i) {
				final Neighbourhood.Relay relay = Neighbourhood.RELAYS[i];
				final long neighbourHash = VoxelKey.pack(x + relay.dx(), y + relay.dy(), z + relay.dz());
			
				if (blocks.containsKey(neighbourHash)) {
					// The link is recorded in both directions: bit i on this voxel and the inverse
					// bit on the neighbour.
					neighbours |= (1L << i);
					blocks.put(neighbourHash, blocks.get(neighbourHash) | (1L << relay.inverseBit().bit()));
				}
			}
		}

		final long hash = VoxelKey.pack(x, y, z);
		// Each value holds the block id in the upper bits and neighbour flags in the low BIT_COUNT
		// bits.
		blocks.put(hash, packBlockId(blockId) | neighbours);
	}

	public void setBlock(final int x, final int y, final int z, final int blockId) {
		// Propagate relays
		long neighbours = 0;
		final int relayCount = Neighbourhood.relayCountFor(neighbourCalcs);
	
		for (int i = 0; i < relayCount; ++i) {
			final Neighbourhood.Relay relay = Neighbourhood.RELAYS[i];
			final long neighbourHash = VoxelKey.pack(x + relay.dx(), y + relay.dy(), z + relay.dz());
			
			if (blocks.containsKey(neighbourHash)) {
				neighbours |= (1L << i);
				blocks.put(neighbourHash, blocks.get(neighbourHash) | (1L << relay.inverseBit().bit()));
			}
		}

		final long hash = VoxelKey.pack(x, y, z);
		blocks.put(hash, packBlockId(blockId) | neighbours);
	}

	public boolean removeBlock(final int x, final int y, final int z) {
		final long hash = VoxelKey.pack(x, y, z);

		if (!blocks.containsKey(hash)) {
			return false;
		}

		// Unpropagate relays
		final int relayCount = Neighbourhood.relayCountFor(neighbourCalcs);
		// The neighbours' inverse bits are cleared before removing this voxel, so no neighbour
		// keeps a link to an empty cell.
		for (int i = 0; i < relayCount; ++i) {
			final Neighbourhood.Relay relay = Neighbourhood.RELAYS[i];
			final long neighbourHash = VoxelKey.pack(x + relay.dx(), y + relay.dy(), z + relay.dz());
			
			if (blocks.containsKey(neighbourHash)) {
				blocks.put(neighbourHash, blocks.get(neighbourHash) & ~(1L << relay.inverseBit().bit()));
			}
		}

		blocks.remove(hash);

		return true;
	}

	public void clearBlocks() {
		blocks.clear();
	}

	/**
	 * Changes only the block id of the entry at hash, keeping its relay bits.
	 *
	 * @param hash The voxel to change.
	 * @param blockId The new block id.
	 */
	public void setBlockId(final long hash, final int blockId) {
		if (blocks.containsKey(hash)) {
			// The relay bits are kept and only the id field is replaced; a hash that is not
			// present is ignored.
			long neighbours = blocks.get(hash) & Neighbourhood.NEIGHBOUR_MASK;
			blocks.put(hash, packBlockId(blockId) | neighbours);
		}
	}

	public boolean isBlockAt(final int x, final int y, final int z) {
		return blocks.containsKey(VoxelKey.pack(x, y, z));
	}

	public long getBlockAt(final long hash) {
		return blocks.get(hash);
	}

	public Long2LongOpenHashMap blocks() {
		return blocks;
	}

	public Neighbourhood.Calculations neighbourhoodCalcs() {
		return neighbourCalcs;
	}

	/** Extracts the block id from a packed voxel value. */
	public static int getBlockId(final long packedBlock) {
		// The shift is unsigned, so ids up to the width left above the relay bits come back
		// without sign extension.
		return (int) (packedBlock >>> Neighbourhood.BIT_COUNT);
	}

	/** Packs a block id into the id field of a value, with an empty relay bitmask. */
	private static long packBlockId(final int blockId) {
		return (long) blockId << Neighbourhood.BIT_COUNT;
	}
}
