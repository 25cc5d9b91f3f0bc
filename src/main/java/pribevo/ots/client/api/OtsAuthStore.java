package pribevo.ots.client.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import pribevo.ots.Ots;
import pribevo.ots.platform.Platform;

/**
 * Persists the OTS backend JWT that powers authenticated API calls (e.g. model generation). The JWT
 * is produced by the device-link login: the user approves the link in the browser and the backend
 * returns a session token, which is stored here.
 *
 * <p>The stored file is `<configDir>/ots-auth.json`.
 */
public final class OtsAuthStore {

    /**
     * The path is resolved once, when the class loads.
     */
    private static final Path PATH = Platform.get().configDir().resolve("ots-auth.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private record Data(String apiToken) {
    }

    /**
     * A null cache means not yet loaded; after `clear` it holds a `Data(null)` instead.
     */
    private static volatile Data cached;

    private OtsAuthStore() {
    }

    public static Optional<String> token() {
        return Optional.ofNullable(get().apiToken());
    }

    /** Saves the device-link login JWT so authenticated calls can send it as a `Bearer` token. */
    public static void setToken(String token) {
        Data data = new Data(token);
        // The cache is updated before the write, so a failed save still leaves the session live
        // until restart.
        cached = data;
        save(data);
    }

    /** Clears the stored JWT (e.g. after signing out). */
    public static void clear() {
        Data data = new Data(null);
        cached = data;
        save(data);
    }

    private static Data get() {
        Data data = cached;
        if (data == null) {
            // Two threads may both load at once; they read the same file, so either result is
            // equivalent.
            data = load();
            cached = data;
        }
        return data;
    }

    private static Data load() {
        // A missing, empty or unreadable file reads as logged out.
        if (Files.isRegularFile(PATH)) {
            try (Reader reader = Files.newBufferedReader(PATH)) {
                // An empty file makes Gson return null, which falls through to logged out.
                Data loaded = GSON.fromJson(reader, Data.class);
                if (loaded != null) {
                    return loaded;
                }
            } catch (IOException | JsonParseException e) {
                Ots.LOGGER.error("Failed to read {}, treating as logged out.", PATH, e);
            }
        }
        return new Data(null);
    }

    private static void save(Data data) {
        try {
            Files.createDirectories(PATH.getParent());
            // This overwrites in place, so a crash mid-write can leave a file that then reads as
            // logged out.
            try (Writer writer = Files.newBufferedWriter(PATH)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException e) {
            Ots.LOGGER.error("Failed to write {}", PATH, e);
        }
    }
}
