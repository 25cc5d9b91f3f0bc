package pribevo.ots.client.ui.generating;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;

/** Label text drawn as a per-character colour and height wave. */
public final class RainbowWaveLabel {
    /** Spectrum cycles per second. */
    private static final float COLOUR_SPEED = 0.22f;
    /** Spectrum offset per character. */
    private static final float COLOUR_PER_CHARACTER = 0.04f;
    /** Seconds per wave period along the label. */
    private static final float WAVE_PERIOD = 1.1f;
    /** Wave offset per character, in radians. */
    private static final float WAVE_PER_CHARACTER = 0.4f;
    /** Baseline whitening of each letter. */
    private static final float WHITE_MIX = 0.20f;
    /** Extra whitening at the crest. */
    private static final float WHITE_MIX_CREST = 0.30f;

    private RainbowWaveLabel() {
    }

    /**
     * Draws {@code label} one character at a time: each letter takes its own colour
     * from the phased spectrum, and a sine wave shifts each letter off the
     * shared {@code baseY} baseline by up to {@code amplitude} pixels. Drawn
     * per-character (several {@code graphics.text} calls) so each letter can sit at
     * its own height and colour.
     *
     * @return the pixel width drawn
     */
    public static int draw(GuiGraphicsExtractor graphics, Font font, String label, int x, int baseY, int amplitude, float seconds) {
        int head = 0;
        for (int i = 0; i < label.length(); i++) {
            // Works per char, so a surrogate pair is split into two halves and each is drawn on
            // its own.
            String character = String.valueOf(label.charAt(i));
            // The per-character phase shift makes the crest travel along the label instead of all
            // letters moving together.
            float bob = Mth.sin(seconds / WAVE_PERIOD * Mth.TWO_PI - i * WAVE_PER_CHARACTER);
            int color = IndicatorPalette.spectrum(seconds * COLOUR_SPEED + i * COLOUR_PER_CHARACTER);
            graphics.text(font, character, x + head, baseY - Math.round(bob * amplitude),
                    IndicatorAnim.mix(color, IndicatorPalette.WHITE, WHITE_MIX + WHITE_MIX_CREST * bob));
            head += font.width(character);
        }
        return head;
    }
}
