package pribevo.ots.client.ui;

import java.util.HashMap;
import java.util.Map;
import java.util.OptionalInt;

import pribevo.ots.client.atlas.ClientBlockAtlas;
import pribevo.ots.client.atlas.RuntimeAtlasBuilder;
import pribevo.ots.core.block.BlockAtlas;
import pribevo.ots.core.block.BlockData;
import pribevo.ots.core.common.ColorRgb;

/**
 * The average colour of each block, for drawing beside its name. The colour
 * comes from the block's own {@link BlockData} in the runtime atlas.
 */
public final class BlockSwatches {
    /** The swatch colour for a block name the atlas does not know. */
    private static final int UNKNOWN_RGB = 0x4A4A4A;

    /**
     * Keyed by block name. A name the atlas lacks caches its grey too, and entries go stale if the
     * atlas changes, until invalidate() is called.
     */
    private static final Map<String, Integer> CACHE = new HashMap<>();

    private BlockSwatches() {}

    /** Drops every cached colour. */
    public static void invalidate() {
        CACHE.clear();
    }

    /**
     * The block's average colour, packed by {@link ColorRgb#pack}. Blocks
     * the atlas does not know get a grey fallback; results are cached until
     * {@link #invalidate()}.
     */
    public static int colour(String blockName) {
        Integer cached = CACHE.get(blockName);
        if (cached != null) {
            return cached;
        }
        int colour = lookUp(blockName);
        CACHE.put(blockName, colour);
        return colour;
    }

    private static int lookUp(String blockName) {
        ClientBlockAtlas client = RuntimeAtlasBuilder.get();
        BlockAtlas atlas = client.atlas();
        OptionalInt id = atlas.getBlockId(blockName);
        if (id.isEmpty()) {
            return UNKNOWN_RGB;
        }
        // A block that has an id but no BlockData also falls back to grey.
        return atlas.getBlockData(id.getAsInt())
                .map(BlockSwatches::average)
                .orElse(UNKNOWN_RGB);
    }

    private static int average(BlockData data) {
        // One colour per block, so the six faces count equally.
        int[] faces = {data.north(), data.south(), data.up(), data.down(), data.east(), data.west()};
        int red = 0;
        int green = 0;
        int blue = 0;
        for (int face : faces) {
            red += ColorRgb.red(face);
            green += ColorRgb.green(face);
            blue += ColorRgb.blue(face);
        }
        // Integer division truncates. Red faces of 10, 10, 10, 10, 10 and 11 sum to 61, and 61 / 6
        // gives 10.
        return ColorRgb.pack(red / faces.length, green / faces.length, blue / faces.length);
    }
}
