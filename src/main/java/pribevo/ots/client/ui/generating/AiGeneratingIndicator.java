package pribevo.ots.client.ui.generating;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;

/**
 * The "AI is composing" indicator, composed from layers that each own one
 * visual concern:
 *
 * <ol>
 *   <li>{@link EmberProgressBar} - the base progress bar and the particles
 *       that ride its sweep.
 *   <li>{@link RainbowWaveLabel} - the per-character rainbow wave text.
 *   <li>{@link IndicatorFrame} - the shared region, timing and progress
 *       the layers render from.
 * </ol>
 *
 * <p>{@link #draw} is the single entry point: it draws the bar along the
 * bottom of the frame, the particles above it, and the label centred in
 * the frame.
 */
public final class AiGeneratingIndicator {
    /** Gap between the bar and the label, taken out of the wave's room. */
    private static final int BAR_GAP = 2;
    /**
     * Bounds for frame.height() / 8; a 16-pixel row gets 2 and anything 32 or taller gets 4.
     */
    private static final int MIN_BAR_HEIGHT = 2;
    private static final int MAX_BAR_HEIGHT = 4;
    /**
     * Bounds keep the label moving on short rows and stop it swinging far on tall ones.
     */
    private static final int MIN_WAVE_AMPLITUDE = 1;
    private static final int MAX_WAVE_AMPLITUDE = 4;

    private AiGeneratingIndicator() {
    }

    public static void draw(GuiGraphicsExtractor graphics, Font font, IndicatorFrame frame) {
        // The bar grows with the frame height: short rows keep a thin base line,
        // tall rows get a thicker bar.
        int barHeight = Mth.clamp(frame.height() / 8, MIN_BAR_HEIGHT, MAX_BAR_HEIGHT);
        // The bar sits flush with the frame bottom, so barTop is also the baseline the particles
        // rise from.
        int barTop = frame.bottom() - barHeight;

        // The bar is drawn before the particles and label so that both paint over it.
        EmberProgressBar.drawBar(graphics, frame, barTop, frame.progress());
        // Particles rise from the bar top up to the top of the frame.
        EmberProgressBar.drawParticles(graphics, font, frame, barTop, frame.y(), frame.progress());

        // The wave's room is whatever height the bar and gap leave; a 24-pixel frame has a 3-pixel
        // bar, so (24 - 3 - 2) / 8 = 2 pixels of amplitude.
        int amplitude = Mth.clamp((frame.height() - barHeight - BAR_GAP) / 8, MIN_WAVE_AMPLITUDE, MAX_WAVE_AMPLITUDE);
        RainbowWaveLabel.draw(
                graphics, font, frame.label(), frame.x(), frame.textY(font), amplitude, frame.seconds());
    }
}
