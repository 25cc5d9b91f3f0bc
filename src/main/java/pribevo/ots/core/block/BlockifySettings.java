/*
 * Holds the palette block names and the texture noise weight for block conversion. The
 * with-methods return a copy with one field replaced, and defaults() gives an empty name list with
 * weight 0.02.
 */
package pribevo.ots.core.block;

import java.util.List;

public record BlockifySettings(List<String> paletteBlockNames, float textureNoiseWeight) {
    public static final float DEFAULT_TEXTURE_NOISE_WEIGHT = 0.02f;
    public static final float MAX_TEXTURE_NOISE_WEIGHT = 3;

    public static BlockifySettings defaults() {
        return new BlockifySettings(List.of(), DEFAULT_TEXTURE_NOISE_WEIGHT);
    }

    public BlockifySettings withPaletteBlockNames(List<String> paletteBlockNames) {
        return new BlockifySettings(paletteBlockNames, textureNoiseWeight);
    }

    public BlockifySettings withTextureNoiseWeight(float textureNoiseWeight) {
        return new BlockifySettings(paletteBlockNames, textureNoiseWeight);
    }
}
