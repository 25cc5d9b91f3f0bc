package pribevo.ots.client.ui.generating;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;

/**
 * The horizontal progress bar and the embers that ride its sweep.
 *
 * <p>{@link #drawBar} owns the base: a dark track and a whitened-yellow to
 * yellow gradient fill with a white sheen at the leading edge and a glow
 * above the bar. Particles only exist between the track start and the
 * leading edge, so progress visibly leaves embers behind it.
 * {@link #drawParticles} draws a mix of rising glyph embers and
 * heat-coloured sparks, brightest near the leading edge.
 */
public final class EmberProgressBar {
    /** Seconds per full rise cycle at base speed. */
    private static final float RISE_PERIOD = 2.3f;
    /** Approximate horizontal pixels of fill represented by one particle. */
    private static final int PIXELS_PER_PARTICLE = 14;
    private static final int MIN_PARTICLES = 6;
    private static final int MAX_PARTICLES = 30;
    /** Share of particles drawn as a glyph; the rest are heat sparks. */
    private static final float GLYPH_SHARE = 0.30f;
    /** Share of spark particles drawn as a twinkle. */
    private static final float TWINKLE_SHARE = 0.25f;
    /** Fraction of the width behind the leading edge over which embers dim. */
    private static final float RECENCY_SPAN = 0.40f;
    /** Brightness factor for embers far behind the leading edge. */
    private static final float MIN_BRIGHTNESS = 0.45f;
    /** Range of rise-speed jitter per particle. */
    private static final float SPEED_SPREAD = 0.50f;
    /** Horizontal wander (pixels) at mid-rise */
    private static final float DRIFT = 3.5f;
    /** Height of the vertical glow above the bar. */
    private static final int GLOW_HEIGHT = 5;

    private EmberProgressBar() {
    }

    /** Track, fill with leading-edge sheen, and glow; no particles. */
    public static void drawBar(GuiGraphicsExtractor graphics, IndicatorFrame frame, int barTop, float progress) {
        int headX = headX(frame, progress);

        graphics.fill(frame.x(), barTop, frame.right(), frame.bottom(), IndicatorPalette.TRACK);
        graphics.fillGradient(frame.x(), barTop, headX, frame.bottom(),
                IndicatorAnim.mix(IndicatorPalette.YELLOW, IndicatorPalette.WHITE, 0.35f),
                IndicatorPalette.YELLOW);
        // Glow fades from transparent at the top to 40% yellow where it meets the bar.
        graphics.fillGradient(frame.x(), barTop - GLOW_HEIGHT, headX, barTop,
                IndicatorAnim.fade(IndicatorPalette.YELLOW, 0f), IndicatorAnim.fade(IndicatorPalette.YELLOW, 0.4f));
        // The sheen reaches just past the fill edge so the leading edge reads even at rest.
        if (headX > frame.x()) {
            // Two pixels wide and one above the bar; clipped at the right edge at full progress.
            graphics.fill(headX - 1, barTop - 1, Math.min(headX + 1, frame.right()), frame.bottom(),
                    IndicatorPalette.WHITE);
        }
    }

    /**
     * Particles layered over the filled part of the bar: a mix of glyph
     * particles ({@link Glyphs#SPARKLES}) and heat-coloured sparks. The layout
     * is derived from hashes of the particle index and rise cycle, so it is
     * deterministic for a given time.
     *
     * @param riseTop the topmost y particles may reach
     */
    public static void drawParticles(GuiGraphicsExtractor graphics, Font font, IndicatorFrame frame,
            int barTop, int riseTop, float progress) {
        int headX = headX(frame, progress);
        // At zero progress no column lies at or behind the edge, so nothing is drawn.
        if (headX <= frame.x()) {
            return; // nothing filled yet
        }

        // A 140-pixel frame gives 140 / 14 = 10 particles; narrow frames still get 6 and wide ones
        // stop at 30.
        int count = Mth.clamp(frame.width() / PIXELS_PER_PARTICLE, MIN_PARTICLES, MAX_PARTICLES);
        // At least 1 so a frame with no room above the bar still gives a valid rise.
        int riseAmplitude = Math.max(1, barTop - riseTop);
        // At least 1 to avoid dividing by zero on a zero-width frame.
        float recencySpan = Math.max(1f, frame.width() * RECENCY_SPAN);

        for (int i = 0; i < count; i++) {
            // Each particle rises on its own clock; rise speed and phase are
            // hash-derived per particle.
            float speed = 0.75f + IndicatorAnim.hash(i * 29) * SPEED_SPREAD;
            // The hash offset staggers the particles so they do not all start a cycle together.
            float progressed = frame.seconds() * speed / RISE_PERIOD + IndicatorAnim.hash(i);
            int cycle = Mth.floor(progressed);
            // The id changes every cycle, so each new rise draws a fresh column, glyph and colour
            // from the hashes.
            int id = i * 613 + cycle * 97; // unique particle id for this rise cycle

            // Each cycle picks a column along the bar; cycles rooted ahead of the
            // leading edge are skipped.
            int cohortX = frame.x() + Math.round(IndicatorAnim.hash(id) * frame.width());
            // Keeps embers behind the leading edge, so empty track never shows particles.
            if (cohortX > headX) {
                continue;
            }

            float age = IndicatorAnim.fract(progressed);
            // Recency measured from the leading edge.
            float recency = IndicatorAnim.clamp01(1f - (headX - cohortX) / recencySpan);
            // Alpha fades in and out over each rise, and embers far behind the edge keep 45% of
            // full brightness.
            float alpha = IndicatorAnim.arc(age) * (MIN_BRIGHTNESS + (1f - MIN_BRIGHTNESS) * recency);
            int x = cohortX
                    + Math.round(Mth.sin(age * Mth.PI * (1f + IndicatorAnim.hash(id + 5))) * DRIFT);
            // Starts one pixel above the bar and climbs to riseTop as age goes from 0 to 1.
            int y = barTop - 1 - Math.round(age * riseAmplitude);

            // A particle is either a glyph or a heat spark - never both.
            if (IndicatorAnim.hash(id + 13) < GLYPH_SHARE) {
                drawGlyph(graphics, font, id, x, y, recency, alpha);
            } else {
                drawSpark(graphics, id, x, y, age, recency, alpha);
            }
        }
    }

    private static void drawGlyph(GuiGraphicsExtractor graphics, Font font, int id, int x, int y, float recency, float alpha) {
        // A spectrum-coloured glyph centred on (x, y), whitened near the leading edge.
        String glyph = Glyphs.SPARKLES[IndicatorAnim.index(Glyphs.SPARKLES.length, IndicatorAnim.hash(id + 7))];
        int color = IndicatorAnim.mix(IndicatorPalette.spectrum(IndicatorAnim.hash(id + 11)), IndicatorPalette.WHITE,
                recency * 0.35f);
        graphics.text(font, glyph, x - font.width(glyph) / 2, y - font.lineHeight / 2, IndicatorAnim.fade(color, alpha));
    }

    private static void drawSpark(GuiGraphicsExtractor graphics, int id, int x, int y, float age, float recency, float alpha) {
        // Sparks take their colour from the heat gradient by age, brightened toward
        // white near the leading edge.
        int color = IndicatorAnim.fade(IndicatorAnim.mix(IndicatorPalette.heat(age), IndicatorPalette.WHITE, recency * 0.4f), alpha);
        // Uses a different hash seed from the glyph choice so the two picks do not correlate.
        if (IndicatorAnim.hash(id + 2) < TWINKLE_SHARE) {
            SparkPainter.twinkle(graphics, x, y, 2, color);
        } else {
            graphics.fill(x, y, x + 1, y + 1, color);
        }
    }

    private static int headX(IndicatorFrame frame, float progress) {
        // Progress is clamped, so the edge never leaves the track; 0.5 on a 100-wide frame puts it
        // 50 pixels in.
        return frame.x() + Math.round(frame.width() * IndicatorAnim.clamp01(progress));
    }

}
