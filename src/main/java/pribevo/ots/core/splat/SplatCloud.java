package pribevo.ots.core.splat;

/**
 * Gaussian splats in source coordinates.
 *
 * @param positions   xyz per splat
 * @param covariances upper triangle of each splat's covariance, six per splat: xx, xy, xz, yy, yz, zz
 * @param colours     sRGB RGBA bytes per splat, alpha being opacity
 */
public record SplatCloud(float[] positions, float[] covariances, byte[] colours) {

    public int count() {
        // A trailing one or two floats are ignored.
        return positions.length / 3;
    }

    public boolean isEmpty() {
        return positions.length == 0;
    }
}
