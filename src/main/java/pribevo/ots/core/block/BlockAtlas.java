package pribevo.ots.core.block;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * Block mapping.
 */
public final class BlockAtlas {

	/** ID reserved for empty space. */
	public static final int AIR_ID = 0;

	/** Resource name for empty space. */
	public static final String AIR_NAME = "minecraft:air";

	private final Map<String, Integer> nameToId = new HashMap<>();

	private final Map<Integer, String> idToName = new HashMap<>();

	private final Map<Integer, BlockData> data = new HashMap<>();

	/**
	 * Ids start at 1 because 0 is reserved for air.
	 */
	private int nextBlockId = 1;

	/** Creates an empty atlas with the air id pre-registered. */
	public BlockAtlas() {
		nameToId.put(AIR_NAME, AIR_ID);
		idToName.put(AIR_ID, AIR_NAME);
	}

	/**
	 * Adds a block to the atlas.
	 *
	 * @param name Block's resource name.
	 * @param faceColours Averaged face colours.
	 * @return The block's id.
	 */
	public int addBlock(final String name, final BlockData faceColours) {
		// Every call takes a new id, even for a name already registered; the name map then points
		// to the newest id.
		final int id = nextBlockId++;

		nameToId.put(name, id);
		idToName.put(id, name);
		// Air has no face data entry, so getBlockData(AIR_ID) is empty.
		data.put(id, faceColours);

		return id;
	}

	public OptionalInt getBlockId(final String name) {
		final Integer id = nameToId.get(name);
		return id != null ? OptionalInt.of(id) : OptionalInt.empty();
	}

	public Optional<String> getBlockName(final int id) {
		return Optional.ofNullable(idToName.get(id));
	}

	public Optional<BlockData> getBlockData(final int id) {
		return Optional.ofNullable(data.get(id));
	}

	/** Returns the number of registered entries, including air. */
	public int size() {
		return idToName.size();
	}
}
