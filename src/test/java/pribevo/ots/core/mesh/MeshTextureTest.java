package pribevo.ots.core.mesh;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import pribevo.ots.TestModels;
import pribevo.ots.core.common.ColorLinear;

class MeshTextureTest {

    private static MeshTexture texture(TextureWrapping wrap) {
        // Two by two texels at four bytes each; the alpha bytes stay 0.
        byte[] rgba = new byte[16];
        for (int i = 0; i < 4; i++) {
            // The shifts take red, green and blue from a packed 0xRRGGBB value; the byte cast
            // keeps the low eight bits.
            rgba[i * 4] = (byte) (TestModels.TEXELS[i] >> 16);
            rgba[i * 4 + 1] = (byte) (TestModels.TEXELS[i] >> 8);
            rgba[i * 4 + 2] = (byte) TestModels.TEXELS[i];
        }
        // LINEAR is the min filter and NEAREST the mag filter, so filterFor's answer shows which
        // case applies.
        return new MeshTexture(2, 2, rgba, TextureSampling.LINEAR, TextureSampling.NEAREST, wrap, wrap);
    }

    @Test
    void samplingFiltersWrapsAndAveragesInLinearLight() {
        MeshTexture repeat = texture(TextureWrapping.REPEAT);
        MeshTexture clamp = texture(TextureWrapping.CLAMP);
        // Rows run top first with no flip: (0.75, 0.25) is the top-right texel.
        assertEquals(0x00FF00, repeat.sample(0.75f, 0.25f, TextureSampling.NEAREST));
        // v 1.75 repeats to 0.75, the bottom row.
        assertEquals(0x0000FF, repeat.sample(0.25f, 1.75f, TextureSampling.NEAREST));

        // One voxel spanning more than a texel is minified and takes the min filter.
        assertEquals(TextureSampling.NEAREST, repeat.filterFor(0.1f, 0.1f));
        assertEquals(TextureSampling.LINEAR, repeat.filterFor(0.3f, 0.1f));

        // At the left edge of the top row, repeat blends in the right-hand texel and clamp does not.
        float half = ColorLinear.red(0xFF0000) / 2;
        assertEquals(ColorLinear.pack(half, half, 0), repeat.sample(0f, 0.25f, TextureSampling.LINEAR));
        assertEquals(0xFF0000, clamp.sample(0f, 0.25f, TextureSampling.LINEAR));

        // The centre blend and the whole-texture area mean are the same linear-light average.
        int mean = ColorLinear.pack(0.5f, 0.5f, 0.5f);
        assertEquals(mean, repeat.sample(0.5f, 0.5f, TextureSampling.LINEAR));
        assertEquals(mean, new TextureSat(repeat).sampleArea(0.5f, 0.5f, 0.5f, 0.5f));
        // A window crossing the repeat edge wraps: u 0.75..1.25 on the top row covers green then red.
        assertEquals(ColorLinear.pack(half, half, 0), new TextureSat(repeat).sampleArea(1f, 0.25f, 0.25f, 0.2f));
        // Clamp repeats the edge texel, so the part past u 1 is green too.
        assertEquals(0x00FF00, new TextureSat(clamp).sampleArea(1f, 0.25f, 0.25f, 0.2f));
    }
}
