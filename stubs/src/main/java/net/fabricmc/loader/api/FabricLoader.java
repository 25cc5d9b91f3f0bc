// Stand-in for Fabric Loader's FabricLoader: game and config folders, the dev flag, and the mod read from fabric.mod.json.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path gameDir = Path.of("").toAbsolutePath();
    private JsonObject modJson;

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** Set by the host before any entrypoint runs. */
    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath();
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    /** The {@code fabric.development} system property, as a dev launch sets it. */
    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("fabric.development");
    }

    /**
     * Only the single fabric.mod.json on the class path is consulted, whereas Fabric Loader finds
     * a container for any loaded mod.
     */
    public Optional<ModContainer> getModContainer(String id) {
        JsonObject json = modJson();
        return id.equals(json.get("id").getAsString())
                ? Optional.of(new ModContainer(new ModMetadata(json.get("version").getAsString())))
                : Optional.empty();
    }

    /** Instances of the classes fabric.mod.json names under {@code entrypoints.<key>}. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        JsonObject all = modJson().getAsJsonObject("entrypoints");
        if (all == null || !all.has(key)) return entrypoints;
        // Each entry must be a plain class name with a public no-argument constructor, whereas
        // Fabric Loader also accepts object entries with an adapter and gathers entrypoints from
        // every loaded mod.
        for (JsonElement name : all.getAsJsonArray(key)) {
            try {
                entrypoints.add(type.cast(Class.forName(name.getAsString()).getConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create entrypoint " + name.getAsString(), e);
            }
        }
        return entrypoints;
    }

    private synchronized JsonObject modJson() {
        if (modJson == null) {
            try (Reader reader = new InputStreamReader(Objects.requireNonNull(
                    FabricLoader.class.getClassLoader().getResourceAsStream("fabric.mod.json"),
                    "fabric.mod.json is not on the class path"), StandardCharsets.UTF_8)) {
                modJson = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return modJson;
    }
}
