package pribevo.ots.core.voxel;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import pribevo.ots.core.common.Neighbourhood;
import pribevo.ots.core.common.VoxelKey;

/**
 * Mapping of voxel coordinates to packed sRGB colours, each with its neighbour bits, as {@code BlockMesh} keeps
 * blocks.
 */
public final class VoxelMesh {

	private final Long2LongOpenHashMap voxels = new Long2LongOpenHashMap();

	private Neighbourhood.Calculations neighbourCalcs;

	public VoxelMesh(final Neighbourhood.Calculations neighbourCalcs) {
		this.neighbourCalcs = neighbourCalcs;

		// A missing key reads as 0 (black with no relay bits); use containsKey to tell an absent voxel apart.
		voxels.defaultReturnValue(0L);
	}

	/**
	 * Stores a voxel without touching any relay bits; the caller runs {@link #recalculateNeighbour} once all voxels
	 * are in, which is much cheaper than propagating per voxel.
	 */
	public void setVoxelWithoutNeighbours(final int x, final int y, final int z, final int colour) {
		final long hash = VoxelKey.pack(x, y, z);
		// An existing key keeps its relay bits. A new key has none, because the default value is
		// 0.
		voxels.put(hash, packColour(colour) | (voxels.get(hash) & Neighbourhood.NEIGHBOUR_MASK));
	}

	/**
	 * Changes only the colour of the entry at hash, keeping its relay bits. An absent hash is ignored, so this is
	 * safe while iterating the entry set.
	 */
	public void setVoxelColour(final long hash, final int colour) {
		if (voxels.containsKey(hash)) {
			voxels.put(hash, packColour(colour) | (voxels.get(hash) & Neighbourhood.NEIGHBOUR_MASK));
		}
	}

	/** Switches to the given tier and recomputes every voxel's relay bits from occupancy. */
	public void recalculateNeighbour(final Neighbourhood.Calculations calcs) {
		neighbourCalcs = calcs;
		// Only the first relayCount relays are checked, and bit i of the value records relay i.
		final int relayCount = Neighbourhood.relayCountFor(calcs);

		for (final Long2LongMap.Entry entry : voxels.long2LongEntrySet()) {
			final long hash = entry.getLongKey();
			final int x = VoxelKey.unpackX(hash);
			final int y = VoxelKey.unpackY(hash);
			final int z = VoxelKey.unpackZ(hash);
			long neighbours = 0;

			for (int i = 0; i < relayCount; ++i) {
				final Neighbourhood.Relay relay = Neighbourhood.RELAYS[i];

				if (voxels.containsKey(VoxelKey.pack(x + relay.dx(), y + relay.dy(), z + relay.dz()))) {
					neighbours |= 1L << i;
				}
			}
			// Only the value changes, so the entry set stays valid.
			entry.setValue((entry.getLongValue() & ~Neighbourhood.NEIGHBOUR_MASK) | neighbours);
		}
	}

	/**
	 * Removes every voxel whose six cardinal neighbours are all present, deciding from a snapshot so removals do not
	 * expose further voxels within the same pass. The remaining voxels' relay bits are recomputed.
	 *
	 * @return The number of voxels removed.
	 */
	public int removeHiddenVoxels() {
		// Collected into an array first, because removing keys while streaming the key set would
		// break the iteration.
		final long[] hidden = voxels.keySet().longStream().filter(hash -> {
			final int x = VoxelKey.unpackX(hash);
			final int y = VoxelKey.unpackY(hash);
			final int z = VoxelKey.unpackZ(hash);
			// The first six relays are taken as the face neighbours; reordering RELAYS changes
			// what counts as hidden.
			for (int i = 0; i < 6; ++i) {
				final Neighbourhood.Relay relay = Neighbourhood.RELAYS[i];
				if (!voxels.containsKey(VoxelKey.pack(x + relay.dx(), y + relay.dy(), z + relay.dz()))) {
					return false;
				}
			}
			return true;
		}).toArray();

		for (final long hash : hidden) {
			voxels.remove(hash);
		}
		if (hidden.length > 0) {
			// Neighbours of removed voxels still carry bits for them, so all relay bits are
			// rebuilt with the current tier.
			recalculateNeighbour(neighbourCalcs);
		}
		return hidden.length;
	}

	public boolean isVoxelAt(final int x, final int y, final int z) {
		return voxels.containsKey(VoxelKey.pack(x, y, z));
	}

	/**
	 * An absent voxel reads 0, the same as a black voxel with no relay bits; use isVoxelAt to tell
	 * them apart.
	 */
	public long getVoxelAt(final int x, final int y, final int z) {
		return voxels.get(VoxelKey.pack(x, y, z));
	}

	/**
	 * The live map itself; writes through it skip the colour packing and relay-bit upkeep.
	 */
	public Long2LongOpenHashMap voxels() {
		return voxels;
	}

	public Neighbourhood.Calculations neighbourhoodCalcs() {
		return neighbourCalcs;
	}

	/** Extracts the packed sRGB colour from a voxel value. */
	public static int getVoxelPackedColour(final long packedVoxel) {
		// The colour sits above the BIT_COUNT relay bits, so shifting down and keeping 24 bits
		// recovers 0xRRGGBB.
		return (int) (packedVoxel >>> Neighbourhood.BIT_COUNT) & 0xFFFFFF;
	}

	/** Packs a colour into the colour field of a value, with an empty relay bitmask. */
	private static long packColour(final int colour) {
		// Masked to 24 bits first so a high alpha byte never spills above the colour field.
		return (long) (colour & 0xFFFFFF) << Neighbourhood.BIT_COUNT;
	}
}
