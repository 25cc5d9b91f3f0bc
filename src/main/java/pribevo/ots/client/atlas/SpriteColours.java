/*
 * Averages a sprite's opaque pixels into one colour and a deviation, reading them through an
 * accessor into the sprite's original image. Each instance memoises results by sprite object, and
 * build creates one per run, so the cache lives only for that build.
 */
package pribevo.ots.client.atlas;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import pribevo.ots.client.mixin.SpriteContentsAccessor;
import pribevo.ots.core.block.FaceColourAccumulator;
import pribevo.ots.core.common.ColorLinear;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.ARGB;

/**
 * Reads a sprite's solid pixels from its original image and folds them
 * into one average colour and a deviation. Lookups are cached by sprite
 * identity because several faces of a block commonly share a sprite.
 */
final class SpriteColours {
    /**
     * Alpha runs 0 to 255: a pixel with alpha 127 is skipped, and one with 128 counts.
     */
    private static final int ALPHA_THRESHOLD = 128;

    record Sample(int colour, float deviation) {}

    /**
     * Empty results are cached too, so a fully transparent sprite is scanned once, not once per
     * face.
     */
    private final Map<TextureAtlasSprite, Optional<Sample>> cache = new IdentityHashMap<>();

    Optional<Sample> sample(TextureAtlasSprite sprite) {
        return cache.computeIfAbsent(sprite, SpriteColours::compute);
    }

    private static Optional<Sample> compute(TextureAtlasSprite sprite) {
        SpriteContents contents = sprite.contents();
        NativeImage image = ((SpriteContentsAccessor) contents).ots$originalImage();
        int width = contents.width();
        int height = contents.height();
        FaceColourAccumulator accumulator = new FaceColourAccumulator();
        // Only the contents' width by height is scanned, and each channel byte goes through
        // ColorLinear.decodeByte before it is accumulated.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = image.getPixel(x, y);
                if (ARGB.alpha(pixel) < ALPHA_THRESHOLD) {
                    continue;
                }
                accumulator.add(
                        ColorLinear.decodeByte(ARGB.red(pixel)),
                        ColorLinear.decodeByte(ARGB.green(pixel)),
                        ColorLinear.decodeByte(ARGB.blue(pixel)));
            }
        }
        // If no pixel reaches the threshold, the result is empty, which makes sampleFaces reject
        // the block.
        if (accumulator.count() == 0) {
            return Optional.empty();
        }
        return Optional.of(new Sample(accumulator.averageColour(), accumulator.deviation()));
    }
}
