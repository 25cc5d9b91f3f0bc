package pribevo.ots.core.thumbnail;

/**
 * A small isometric render of a set of cells, in {@code 0xAARRGGBB} pixels.
 *
 * <p>
 * Row-major, top row first. Pixels outside the rendered cells are fully transparent.
 */
public record ThumbnailImage(int size, int[] argb) {

    /**
     * A zeroed array means every pixel is fully transparent.
     */
    public static ThumbnailImage blank(int size) {
        return new ThumbnailImage(size, new int[size * size]);
    }

    public int pixel(int x, int y) {
        return argb[y * size + x];
    }

    /** Whether nothing would show — an empty group renders as an empty image. */
    public boolean isBlank() {
        for (int pixel : argb) {
            // Only alpha counts: a pixel with colour bits but zero alpha still counts as blank.
            if (pixel >>> 24 != 0) {
                return false;
            }
        }
        return true;
    }
}
