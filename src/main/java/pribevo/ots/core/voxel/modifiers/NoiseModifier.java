/*
 * Shifts each voxel's colour by a 3D Perlin noise value sampled at the voxel's position. The same
 * amount, noise times magnitude, is added to red, green and blue, so a voxel gets lighter or
 * darker without changing hue.
 */
package pribevo.ots.core.voxel.modifiers;

import it.unimi.dsi.fastutil.longs.Long2LongMap;

import java.util.Random;

import pribevo.ots.core.common.ColorRgb;
import pribevo.ots.core.common.VoxelKey;
import pribevo.ots.core.voxel.VoxelMesh;

public record NoiseModifier(float scale, float magnitude) implements VoxelModifier {
    public static NoiseModifier defaults() {
        return new NoiseModifier(3.0f, 50.0f);
    }

    public void apply(VoxelMesh mesh, int seed) {
        // Maps scale 1..8 linearly onto exponents -3..3, so the sampling frequency runs from 0.001
        // to 1000. The default scale of 3 gives an exponent of about -1.29 and a frequency near
        // 0.052.
        float remapped = remap(scale, 1.0f, 8.0f, -3.0f, 3.0f);
        float useScale = (float) Math.pow(10.0, remapped);

        // Converting the seed to an unsigned long makes each int seed give the same offsets on
        // every call, so a seed always reproduces the same noise field. The offsets move the
        // sampling window by 0..256 on each axis.
        Random rng = new Random(Integer.toUnsignedLong(seed));
        float offsetX = rng.nextFloat() * 256.0f;
        float offsetY = rng.nextFloat() * 256.0f;
        float offsetZ = rng.nextFloat() * 256.0f;

        for (Long2LongMap.Entry entry : mesh.voxels().long2LongEntrySet()) {
            long hash = entry.getLongKey();
            int pc = VoxelMesh.getVoxelPackedColour(entry.getLongValue());
            float nx = VoxelKey.unpackX(hash) * useScale + offsetX;
            float ny = VoxelKey.unpackY(hash) * useScale + offsetY;
            float nz = VoxelKey.unpackZ(hash) * useScale + offsetZ;
            float n = PerlinNoise.noise(nx, ny, nz);
            // The sum is clamped to 0..255 before truncating to int, so a large magnitude
            // saturates at black or white instead of wrapping into another channel.
            int r = (int) Math.clamp(ColorRgb.red(pc) + n * magnitude, 0f, 255f);
            int g = (int) Math.clamp(ColorRgb.green(pc) + n * magnitude, 0f, 255f);
            int b = (int) Math.clamp(ColorRgb.blue(pc) + n * magnitude, 0f, 255f);
            mesh.setVoxelColour(hash, ColorRgb.pack(r, g, b));
        }
    }

    private static float remap(float x, float inMin, float inMax, float outMin, float outMax) {
        return (x - inMin) * (outMax - outMin) / (inMax - inMin) + outMin;
    }
}
