package pribevo.ots.client.atlas;

import java.util.List;

/** The palettes bundled with the mod jar, keyed by file base name under {@value #RESOURCE_DIRECTORY}. */
public final class BuiltInPalettes {

    /** Where the mod jar carries the files. */
    private static final String RESOURCE_DIRECTORY = "/assets/ots/palettes/";

    /**
     * Each id needs a file at resourcePath(id). A missing file is logged by PaletteLibrary and
     * left out of its list.
     */
    private static final List<String> IDS = List.of("survival_friendly");

    private BuiltInPalettes() {}

    /** Built-in palette ids (file base names). */
    public static List<String> ids() {
        return IDS;
    }

    /** The mod-jar classpath resource for {@code id}. */
    public static String resourcePath(String id) {
        // For example, "survival_friendly" gives "/assets/ots/palettes/survival_friendly.json".
        // The leading slash makes getResourceAsStream resolve from the classpath root.
        return RESOURCE_DIRECTORY + id + ".json";
    }
}
