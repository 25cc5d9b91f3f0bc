package pribevo.ots.client.telemetry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import pribevo.ots.Ots;
import pribevo.ots.platform.Platform;

/// Owns the randomly generated anonymous ID persisted to `ots-telemetry.json` in
/// [Platform#configDir()]. One ID per Minecraft install, created on first launch. This is anonymous,
/// not anonymised: one ID links every session on the same install over time.
public final class TelemetryAnonymousId {
    private static final Path PATH = Platform.get().configDir().resolve("ots-telemetry.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Double-checked locking: volatile makes a Data written inside the lock visible to readers
     * outside it.
     */
    private static volatile Data cached;
    /// Whether this access generated the ID (first launch after install, or the file was corrupt).
    private static volatile boolean createdThisSession;

    private record Data(String anonymousId) {
    }

    private TelemetryAnonymousId() {
    }

    /// Returns the stored anonymous ID, generating and persisting one if it doesn't exist yet.
    public static String get() {
        Data data = cached;
        if (data == null) {
            // The lock ensures load() runs only once, so two threads cannot each create and save a
            // different id.
            synchronized (TelemetryAnonymousId.class) {
                data = cached;
                if (data == null) {
                    data = load();
                    cached = data;
                }
            }
        }
        return data.anonymousId();
    }

    /// True if this client instance generated the anonymous ID, i.e. the first launch after
    /// install. Matches the `first_run` property emitted on `mod_session_start`.
    public static boolean wasCreatedThisSession() {
        get();
        // Only valid after get(); the call above it ensures load() has already run.
        return createdThisSession;
    }

    private static Data load() {
        if (Files.isRegularFile(PATH)) {
            try (Reader reader = Files.newBufferedReader(PATH)) {
                Data loaded = GSON.fromJson(reader, Data.class);
                // Gson gives null for an empty file and a null field for JSON without anonymousId;
                // both cases fall through and create a new id.
                if (loaded != null && loaded.anonymousId() != null) {
                    return loaded;
                }
            } catch (IOException | JsonParseException e) {
                // An unreadable or malformed file is not an error for the caller: a new id is
                // generated and written over it.
                Ots.LOGGER.error("Failed to read {}, generating a new anonymous id.", PATH, e);
            }
        }

        Data data = new Data(UUID.randomUUID().toString());
        // Set before save, so first_run is true even if the id could not be written and will be
        // created again next launch.
        createdThisSession = true;
        save(data);
        return data;
    }

    private static void save(Data data) {
        try {
            Files.createDirectories(PATH.getParent());
            // Opening the writer truncates the old file, so a corrupt file is fully replaced.
            try (Writer writer = Files.newBufferedWriter(PATH)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException e) {
            // A failed write still returns the new id for this session, so the id is not kept
            // across launches.
            Ots.LOGGER.error("Failed to write {}", PATH, e);
        }
    }
}
