package pribevo.ots.client.atlas;

import java.util.List;

/** Gson mirror of one palette file: the {@code formatVersion}, a display {@code name} and {@code description}, the {@code modVersion} that wrote it, and the block list in saved order. */
public record PaletteFileDto(Integer formatVersion, String name, String description,
                             String modVersion, List<String> blocks) {

    /** The {@code formatVersion} this build writes. */
    public static final int FORMAT_VERSION = 1;
}
