package pribevo.ots.client.ui.generating;

import net.minecraft.client.gui.Font;

/**
 * An immutable render input for the indicator: the region to draw in, the
 * label, the animation time in seconds and the progress fraction.
 */
public record IndicatorFrame(
        int x, int y, int width, int height,
        String label, float seconds, float progress) {

    public int right() {
        return x + width;
    }

    public int bottom() {
        return y + height;
    }

    /** Vertically centres single-line text inside this region. */
    public int textY(Font font) {
        // Integer division rounds down, so odd spare space leaves one extra pixel below the text.
        return y + (height - font.lineHeight) / 2;
    }

    /**
     * A sub-frame after insets.
     */
    public IndicatorFrame inset(int left, int top, int right, int bottom) {
        // Insets wider than the frame give a negative width or height, which is not checked.
        return new IndicatorFrame(x + left, y + top, width - left - right, height - top - bottom,
                label, seconds, progress);
    }
}
