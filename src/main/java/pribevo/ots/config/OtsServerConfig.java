/*
 * Supplies the server-side limits, reading them from ots-server.json on the first get call and
 * caching the record for later calls. When the file is missing, unparsable or empty, the defaults
 * are used and written back, so an unreadable file is overwritten with defaults. Write failures
 * are only logged.
 */
package pribevo.ots.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import pribevo.ots.Ots;
import pribevo.ots.platform.Platform;

/**
 * Server-side limits for applying voxel operations. Persisted as {@code ots-server.json}
 * under the config directory.
 */
public record OtsServerConfig(
		int blocksPerTick,
		int maxApplyBlocks,
		int applyPermissionLevel,
		boolean allowCreative
) {

	private static final Path PATH = Platform.get().configDir().resolve("ots-server.json");

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private static volatile OtsServerConfig cached;

	// Defaults
	public static OtsServerConfig defaults() {
		// The arguments follow the record's component order: 20,000 blocks per tick, 2,000,000
		// blocks per apply, permission level 2, and creative allowed.
		return new OtsServerConfig(20_000, 2_000_000, 2, true);
	}

	/** Returns the config, loading from disk on first call. */
	public static OtsServerConfig get() {
		if (cached == null) {
			cached = load();
		}
	
		return cached;
	}

	private static OtsServerConfig load() {
		if (Files.isRegularFile(PATH)) {
			try (Reader reader = Files.newBufferedReader(PATH)) {
				final OtsServerConfig loaded = GSON.fromJson(reader, OtsServerConfig.class);
				// Gson returns null for an empty file, which falls through to the defaults path.
				if (loaded != null) {
					return loaded;
				}
			} catch (IOException | JsonParseException e) {
				Ots.LOGGER.error("Failed to read {}, falling back to defaults.", PATH, e);
			}
		}
	
		final OtsServerConfig defaults = defaults();

		save(defaults);

		return defaults;
	}

	private static void save(final OtsServerConfig config) {
		try {
			// Creates the config directory first so the writer does not fail when that directory
			// does not exist yet.
			Files.createDirectories(PATH.getParent());

			try (Writer writer = Files.newBufferedWriter(PATH)) {
				GSON.toJson(config, writer);
			}
		} catch (final IOException e) {
			Ots.LOGGER.error("Failed to write {}", PATH, e);
		}
	}
	
}
