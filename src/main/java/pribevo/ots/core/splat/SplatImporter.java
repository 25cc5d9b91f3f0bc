package pribevo.ots.core.splat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

/**
 * Reads {@code .splat} files: 32-byte little-endian records of position (3 x f32), linear scale (3 x f32), RGBA
 * (4 x u8) and rotation (4 x u8, w x y z, each {@code (b - 128) / 128}). Positions keep the file's own axes; the
 * object's rotation turns a Y-down capture upright.
 */
public final class SplatImporter {

    private static final int RECORD_BYTES = 32;

    private SplatImporter() {
    }

    /** @throws IllegalArgumentException when the length is not a whole number of records */
    public static SplatCloud importSplat(final byte[] data) {
        // An empty array passes this check and gives an empty cloud.
        if (data.length % RECORD_BYTES != 0) {
            throw new IllegalArgumentException("Not a .splat file: " + data.length + " bytes is not a multiple of 32.");
        }
        final int count = data.length / RECORD_BYTES;
        final float[] positions = new float[count * 3];
        final float[] covariances = new float[count * 6];
        final byte[] colours = new byte[count * 4];
        final ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // One matrix is reused across all records instead of one per splat.
        final Matrix3f rotation = new Matrix3f();
        for (int i = 0; i < count; i++) {
            final int base = i * RECORD_BYTES;
            for (int axis = 0; axis < 3; axis++) {
                positions[i * 3 + axis] = buffer.getFloat(base + axis * 4);
            }
            final float sx = buffer.getFloat(base + 12);
            final float sy = buffer.getFloat(base + 16);
            final float sz = buffer.getFloat(base + 20);
            System.arraycopy(data, base + 24, colours, i * 4, 4);
            // Quaternionf takes x, y, z, w, while the file stores w first at byte 28.
            final Quaternionf q = new Quaternionf(component(data[base + 29]), component(data[base + 30]),
                    component(data[base + 31]), component(data[base + 28]));
            // A zero quaternion (all bytes 128) would normalise to NaN; it stands for no rotation.
            rotation.set(q.lengthSquared() > 0f ? q.normalize() : q.identity());
            // Sigma = R diag(s^2) R^T, so entry (r, c) sums R[r][k] R[c][k] s_k^2.
            final float[] s2 = {sx * sx, sy * sy, sz * sz};
            // Same order as SplatCloud's covariance layout: xx, xy, xz, yy, yz, zz.
            final int[][] entries = {{0, 0}, {0, 1}, {0, 2}, {1, 1}, {1, 2}, {2, 2}};
            for (int e = 0; e < 6; e++) {
                float sum = 0f;
                for (int k = 0; k < 3; k++) {
                    // JOML's get takes column then row, so get(k, r) is R[r][k].
                    sum += rotation.get(k, entries[e][0]) * rotation.get(k, entries[e][1]) * s2[k];
                }
                covariances[i * 6 + e] = sum;
            }
        }
        return new SplatCloud(positions, covariances, colours);
    }

    private static float component(final byte b) {
        // The byte is read unsigned, so 0 maps to -1, 128 to 0 and 255 to 127/128.
        return ((b & 0xFF) - 128) / 128f;
    }
}
