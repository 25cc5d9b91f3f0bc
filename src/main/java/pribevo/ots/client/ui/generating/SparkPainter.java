package pribevo.ots.client.ui.generating;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Draws the four-point twinkle some heat sparks use: a plus-shaped mark whose arms dim toward
 * their tips. A pure function of its arguments, like the rest of the indicator.
 */
public final class SparkPainter {
    private SparkPainter() {
    }

    /**
     * A bright centre pixel at (x, y) with an arm of {@code size} pixels along each of +x, -x, +y
     * and -y. {@code argb} already carries the particle's alpha.
     */
    public static void twinkle(GuiGraphicsExtractor graphics, int x, int y, int size, int argb) {
        // The centre gets the full colour. The arms start one pixel out, so the centre is never
        // drawn twice.
        graphics.fill(x, y, x + 1, y + 1, argb);
        // A size of 0 or less draws only the centre pixel.
        for (int step = 1; step <= size; step++) {
            // Each step out keeps less of the colour's alpha; with size 2 the arms read at 2/3
            // then 1/3.
            int color = IndicatorAnim.fade(argb, 1f - (float) step / (size + 1));
            graphics.fill(x + step, y, x + step + 1, y + 1, color);
            graphics.fill(x - step, y, x - step + 1, y + 1, color);
            graphics.fill(x, y + step, x + 1, y + step + 1, color);
            graphics.fill(x, y - step, x + 1, y - step + 1, color);
        }
    }
}
