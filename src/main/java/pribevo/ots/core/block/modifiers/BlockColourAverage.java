/*
 * Gives one representative sRGB colour for a block by converting its six face colours to Oklab,
 * averaging them, and converting the mean back.
 */
package pribevo.ots.core.block.modifiers;

import java.util.Optional;

import pribevo.ots.core.block.BlockAtlas;
import pribevo.ots.core.block.BlockData;
import pribevo.ots.core.common.ColorOklab;

public final class BlockColourAverage {

    private static final int FACE_COUNT = 6;

    private BlockColourAverage() {}

    public static int averageColour(BlockAtlas atlas, int blockId) {
        Optional<BlockData> data = atlas.getBlockData(blockId);
        // An id without atlas data yields 0 instead of failing.
        if (data.isEmpty()) return 0;
        BlockData d = data.get();
        int[] faces = { d.north(), d.south(), d.up(), d.down(), d.east(), d.west() };

        float sumL = 0f;
        float sumA = 0f;
        float sumB = 0f;
        for (int face : faces) {
            float[] lab = ColorOklab.fromSrgb(face);
            sumL += lab[0];
            sumA += lab[1];
            sumB += lab[2];
        }

        // Dividing each summed Oklab component by FACE_COUNT gives the arithmetic mean of the six
        // faces.
        return ColorOklab.toSrgb(sumL / FACE_COUNT, sumA / FACE_COUNT, sumB / FACE_COUNT);
    }
}
