package pribevo.ots.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import pribevo.ots.Ots;
import pribevo.ots.platform.Platform;

/**
 * Boolean fields are boxed so a key missing from the JSON reads as null, letting each accessor
 * pick its own default.
 */
public record OtsClientConfig(
		List<String> atlasBlacklist,
		String apiBaseUrl,
		String vercelProtectionBypass,
		Boolean telemetryEnabled,
		Boolean easyPlace,
		Boolean showSettingDescriptions) {

	private static final Path PATH = Platform.get().configDir().resolve("ots-client.json");
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	/** The API root used when {@code apiBaseUrl} is unset. */
	private static final String DEFAULT_API_BASE_URL = "https://build-service.example";

	/**
	 * Volatile makes a newly set config visible across threads; two threads racing in get may each
	 * load the file, but the last write wins.
	 */
	private static volatile OtsClientConfig cached;

	public static OtsClientConfig defaults() {
		return new OtsClientConfig(List.of(), DEFAULT_API_BASE_URL, null, Boolean.TRUE, Boolean.FALSE,
				Boolean.TRUE);
	}

	/** Whether telemetry is enabled. Absent reads as on. */
	public boolean telemetryEnabledOrDefault() {
		// Null counts as enabled, so older files without this key keep telemetry on.
		return telemetryEnabled == null || telemetryEnabled;
	}

	/** Whether easy-place is enabled. Absent reads as off. */
	public boolean easyPlaceEnabled() {
		return easyPlace != null && easyPlace;
	}

	/** Whether setting descriptions are shown. Absent reads as on. */
	public boolean settingDescriptionsVisible() {
		return showSettingDescriptions == null || showSettingDescriptions;
	}

	/** Persists the easy-place choice, keeping every other field as cached. */
	public static void setEasyPlace(boolean enabled) {
		OtsClientConfig current = get();
		// Rebuilds the whole record because records are immutable; cached is replaced before
		// saving, so a failed write still changes the in-memory value.
		cached = new OtsClientConfig(current.atlasBlacklist(), current.apiBaseUrl(),
				current.vercelProtectionBypass(), current.telemetryEnabled(), enabled,
				current.showSettingDescriptions());
		save(cached);
	}

	/** Persists whether setting descriptions are shown, keeping every other field as cached. */
	public static void setShowSettingDescriptions(boolean enabled) {
		OtsClientConfig current = get();
		cached = new OtsClientConfig(current.atlasBlacklist(), current.apiBaseUrl(),
				current.vercelProtectionBypass(), current.telemetryEnabled(), current.easyPlace(), enabled);
		save(cached);
	}

	/**
	 * The API root every client targets: the configured base when set, otherwise the default.
	 * A scheme-less base is read as a hostname (https assumed), a trailing slash is stripped.
	 */
	public String apiBaseUrlOrDefault() {
		// Blank or whitespace-only bases fall back to the default; otherwise surrounding
		// whitespace is trimmed first.
		String base = apiBaseUrl == null || apiBaseUrl.isBlank() ? DEFAULT_API_BASE_URL : apiBaseUrl.trim();
		if (!base.contains("://")) base = "https://" + base;
		return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
	}

	public static OtsClientConfig get() {
		if (cached == null) {
			cached = load();
		}
		return cached;
	}

	private static OtsClientConfig load() {
		if (Files.isRegularFile(PATH)) {
			try (Reader reader = Files.newBufferedReader(PATH)) {
				OtsClientConfig loaded = GSON.fromJson(reader, OtsClientConfig.class);
				// Gson returns null for an empty file, which falls through to defaults like a
				// missing file.
				if (loaded != null) return loaded;
			} catch (IOException | JsonParseException e) {
				Ots.LOGGER.error("Failed to read {}, falling back to defaults.", PATH, e);
			}
		}

		OtsClientConfig defaults = defaults();
		// Writing defaults back also replaces an unreadable file, discarding its contents.
		save(defaults);
		return defaults;
	}

	private static void save(OtsClientConfig config) {
		try {
			// Creates the config directory first so a fresh install can be written; write errors
			// are logged, not thrown.
			Files.createDirectories(PATH.getParent());
			try (Writer writer = Files.newBufferedWriter(PATH)) {
				GSON.toJson(config, writer);
			}
		} catch (IOException e) {
			Ots.LOGGER.error("Failed to write {}", PATH, e);
		}
	}
}
