package pribevo.ots.client.atlas;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import pribevo.ots.Ots;
import pribevo.ots.client.io.PalettesFolder;
import pribevo.ots.platform.Platform;

/** Saved palettes: JSON files under the palettes folder and the read-only built-ins bundled with the mod jar, in one format ({@link PaletteFileDto}). Loading keeps only the names the live atlas holds; for built-ins the dropped names are logged. */
public final class PaletteLibrary {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private PaletteLibrary() {}

    /** Writes {@code paletteName}'s block list to disk, stamped with this jar's version, and returns what {@link PalettesFolder#write} returns. */
    public static String save(String paletteName, List<String> blockNames, boolean overwrite) throws IOException {
        // The description is null, and Gson omits null fields by default, so saved files carry no
        // description key.
        PaletteFileDto dto = new PaletteFileDto(PaletteFileDto.FORMAT_VERSION, paletteName, null,
                Platform.get().modVersion(), List.copyOf(blockNames));
        return PalettesFolder.write(paletteName, GSON.toJson(dto), overwrite);
    }

    /** Built-ins first, then saved palettes. A file that fails to read is skipped and logged. */
    public static List<Entry> list() {
        List<Entry> entries = new ArrayList<>();
        // Built-ins come first. Any palette that fails to read is skipped rather than listed.
        for (String id : BuiltInPalettes.ids()) addEntry(entries, id, true);
        for (String fileName : PalettesFolder.listPaletteFiles()) addEntry(entries, fileName, false);
        return entries;
    }

    /** This palette's saved block list, filtered to the names {@code atlas} holds. {@code droppedCount} is how many entries it names that this client's atlas lacks. */
    public static Optional<Loaded> load(Entry entry, ClientBlockAtlas atlas) {
        return read(entry.id(), entry.builtIn()).map(dto -> {
            // A file with no blocks key loads as an empty palette rather than failing.
            List<String> saved = dto.blocks() == null ? List.of() : dto.blocks();
            List<String> kept = new ArrayList<>();
            List<String> dropped = new ArrayList<>();
            // Each name lands in exactly one list and keeps its saved order. Ten names with two
            // unknown give eight kept and a droppedCount of 2.
            for (String name : saved) (atlas.atlas().getBlockId(name).isPresent() ? kept : dropped).add(name);
            // Only built-ins log their dropped names. Saved palettes report them through
            // droppedCount alone.
            if (entry.builtIn() && !dropped.isEmpty()) {
                Ots.LOGGER.warn("Built-in palette '{}' names {} block(s) this atlas doesn't hold: {}",
                        entry.name(), dropped.size(), dropped);
            }
            return new Loaded(entry.name(), List.copyOf(kept), dropped.size());
        });
    }

    /** {@code id} is the built-in id for a built-in and the file name for a saved palette. */
    private static void addEntry(List<Entry> entries, String id, boolean builtIn) {
        // blockCount is the raw saved count before atlas filtering, so it can exceed what load
        // keeps.
        read(id, builtIn).ifPresent(dto -> entries.add(new Entry(
                id, builtIn, displayName(dto, id), dto.description(),
                dto.blocks() == null ? 0 : dto.blocks().size(), !builtIn && isFromAnotherVersion(dto))));
    }

    private static Optional<PaletteFileDto> read(String id, boolean builtIn) {
        return builtIn ? readBuiltIn(id) : readFile(id);
    }

    private static Optional<PaletteFileDto> readBuiltIn(String id) {
        String path = BuiltInPalettes.resourcePath(id);
        InputStream stream = PaletteLibrary.class.getResourceAsStream(path);
        if (stream == null) {
            Ots.LOGGER.error("Built-in palette missing from the mod jar at {}.", path);
            return Optional.empty();
        }
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            // Gson gives null for an empty document, which becomes an empty result here.
            return Optional.ofNullable(GSON.fromJson(reader, PaletteFileDto.class));
        } catch (IOException | JsonParseException e) {
            Ots.LOGGER.error("Failed to read the built-in palette at {}", path, e);
            return Optional.empty();
        }
    }

    private static Optional<PaletteFileDto> readFile(String fileName) {
        Path path = PalettesFolder.resolve(fileName);
        // A name that fails the folder's path check is treated as missing and never read.
        if (!PalettesFolder.isValidPalettePath(path)) {
            Ots.LOGGER.error("No such saved palette: {}", fileName);
            return Optional.empty();
        }
        try {
            // Read and parse failures both end as an empty result with a log line; the caller
            // never gets the exception.
            return Optional.ofNullable(GSON.fromJson(Files.readString(path), PaletteFileDto.class));
        } catch (IOException | JsonParseException e) {
            Ots.LOGGER.error("Failed to read the saved palette at {}", path, e);
            return Optional.empty();
        }
    }

    private static String displayName(PaletteFileDto dto, String id) {
        if (dto.name() != null && !dto.name().isBlank()) return dto.name();
        // Used only when the saved name is missing or blank. The suffix check ignores case, so
        // "castle.JSON" gives "castle".
        return id.toLowerCase(Locale.ROOT).endsWith(".json") ? id.substring(0, id.length() - ".json".length()) : id;
    }

    /** Whether this file was written by a different mod version than is running. */
    private static boolean isFromAnotherVersion(PaletteFileDto dto) {
        // A file without a modVersion is never flagged.
        return dto.modVersion() != null && !dto.modVersion().equals(Platform.get().modVersion());
    }

    /** One listed palette. */
    public record Entry(String id, boolean builtIn, String name, String description,
                        int blockCount, boolean fromAnotherVersion) {}

    /** A loaded palette: the saved names this client's atlas holds, in saved order. */
    public record Loaded(String name, List<String> blockNames, int droppedCount) {}
}
