package pribevo.ots.core.block;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses and emits atlases as a human-readable JSON format.
 */
public final class BlockAtlasJson {

	private static final int VERSION = 2;

	private static final int MIN_SUPPORTED_VERSION = 1;

	public record Entry(String name, BlockData faces) {}

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private BlockAtlasJson() {}

	/**
	 * Serialises an atlas to the versioned block map JSON format, skipping air.
	 *
	 * @param atlas The atlas to serialise.
	 * @return The JSON text.
	 */
	public static String serialize(final BlockAtlas atlas) {
		final JsonArray blocks = new JsonArray();
	
		// This walks ids 1 to size - 1, which assumes the ids are dense and start at 1. Air at id
		// 0 is skipped.
		for (int id = 1; id < atlas.size(); id++) {
			final int blockId = id;

			final String name = atlas.getBlockName(id)
				.orElseThrow(() -> new IllegalStateException("Atlas has no name for id " + blockId + "."));

			final BlockData faces = atlas.getBlockData(id)
				.orElseThrow(() -> new IllegalStateException("Atlas has no face data for id " + blockId + "."));

			final JsonArray faceArray = new JsonArray();

			// Faces are written in the order north, south, up, down, east, west, and deserialize
			// reads them back by that same position.
			faceArray.add(faces.north());
			faceArray.add(faces.south());
			faceArray.add(faces.up());
			faceArray.add(faces.down());
			faceArray.add(faces.east());
			faceArray.add(faces.west());

			final FaceDeviation deviation = faces.deviation();

			final JsonArray deviationArray = new JsonArray();

			// Deviations use the same face order as the face colours.
			deviationArray.add(deviation.north());
			deviationArray.add(deviation.south());
			deviationArray.add(deviation.up());
			deviationArray.add(deviation.down());
			deviationArray.add(deviation.east());
			deviationArray.add(deviation.west());

			final JsonObject block = new JsonObject();
			block.addProperty("name", name);
			block.add("faces", faceArray);
			block.add("deviation", deviationArray);

			blocks.add(block);
		}

		final JsonObject root = new JsonObject();
		root.addProperty("version", VERSION);
		root.add("blocks", blocks);

		return GSON.toJson(root);
	}

	/**
	 * Deserialises block map JSON.
	 *
	 * @param reader A reader over block map text.
	 * @return The block entries, in file order.
	 */
	public static List<Entry> deserialize(final Reader reader) {
		final JsonObject root = GSON.fromJson(reader, JsonObject.class);
	
		// The version check below accepts versions 1 and 2.
		final int version = root.get("version").getAsInt();
		if (version < MIN_SUPPORTED_VERSION || version > VERSION) {
			// The message hard-codes the range 1..2, so it must be edited whenever VERSION or
			// MIN_SUPPORTED_VERSION changes.
			throw new IllegalStateException("Unsupported atlas JSON version " + version + ", expected 1..2.");
		}

		final List<Entry> entries = new ArrayList<>();
	
		for (final JsonElement element : root.getAsJsonArray("blocks")) {
			final JsonObject block = element.getAsJsonObject();
			final String name = block.get("name").getAsString();

			final JsonArray faces = block.getAsJsonArray("faces");
			// Exactly six faces are required; any other count fails the whole parse instead of
			// skipping the entry.
			if (faces.size() != 6) {
				throw new IllegalStateException("Atlas entry '" + name + "' has " + faces.size() + " faces, expected 6.");
			}

			entries.add(new Entry(name, new BlockData(
				faces.get(0).getAsInt(),
				faces.get(1).getAsInt(),
				faces.get(2).getAsInt(),
				faces.get(3).getAsInt(),
				faces.get(4).getAsInt(),
				faces.get(5).getAsInt(),
				readDeviation(block, name)
			)));
		}
	
		return entries;
	}

	/**
	 * Reads the deviation array, or {@link FaceDeviation#NONE} for an entry that omits it.
	 *
	 * @param block The block entry to read from.
	 * @param name The entry's name, for error messages.
	 * @return The deviations.
	 */
	private static FaceDeviation readDeviation(final JsonObject block, final String name) {
		// An entry without a deviation array reads as NONE, so files that omit it still parse.
		if (!block.has("deviation")) {
			return FaceDeviation.NONE;
		}

		final JsonArray deviation = block.getAsJsonArray("deviation");
		if (deviation.size() != 6) {
			throw new IllegalStateException("Atlas entry '" + name + "' has " + deviation.size() + " deviations, expected 6.");
		}

		return new FaceDeviation(
			deviation.get(0).getAsFloat(),
			deviation.get(1).getAsFloat(),
			deviation.get(2).getAsFloat(),
			deviation.get(3).getAsFloat(),
			deviation.get(4).getAsFloat(),
			deviation.get(5).getAsFloat()
		);
	}
}
