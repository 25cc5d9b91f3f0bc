/*
 * Holds the single-character glyph strings the indicator can draw, gathered into one holder that
 * cannot be instantiated. EmberProgressBar takes particle glyphs only from the SPARKLES array. It
 * picks one entry per particle by hashing that particle's id, so both the contents and the order
 * of SPARKLES decide which glyph each ember shows.
 */
package pribevo.ots.client.ui.generating;

/**
 * Named glyph constants for the indicator. Every glyph is named here once, so
 * swapping one is a single edit rather than a hunt through the drawing code.
 */
public final class Glyphs {
    /**
     * A change to a constant listed in SPARKLES reaches the embers through that array, which
     * copies the constant's value when the class initialises.
     */
    public static final String MIDDLE_DOT = "·";
    public static final String BULLET_OPERATOR = "∙";
    public static final String BULLET = "•";
    public static final String STAR_OPERATOR = "⋆";
    public static final String STAR_OUTLINE = "☆";
    public static final String STAR = "★";
    public static final String STAR_HEAVY = "⭐";
    public static final String SNOWFLAKE = "❄";
    public static final String ASTERISM = "⁂";
    public static final String REFERENCE_MARK = "※";
    public static final String DIAMOND = "◆";
    public static final String DIAMOND_OUTLINE = "◇";
    public static final String CIRCLE = "●";
    public static final String CIRCLE_OUTLINE = "○";
    public static final String BULLSEYE = "◎";
    public static final String RING = "◦";
    public static final String SQUARE = "■";
    public static final String SQUARE_OUTLINE = "□";
    public static final String TRIANGLE_UP = "▲";
    public static final String TRIANGLE_DOWN = "▼";
    public static final String BLOCK_FULL = "█";
    public static final String BLOCK_LOWER_HALF = "▄";
    public static final String BLOCK_UPPER_HALF = "▀";
    public static final String BLOCK_LEFT_HALF = "▌";
    public static final String SHADE_LIGHT = "░";
    public static final String SHADE_MEDIUM = "▒";
    public static final String SHADE_DARK = "▓";
    public static final String LIGHTNING = "⚡";
    public static final String SUN = "☀";
    public static final String HOURGLASS = "⌛";
    public static final String HOURGLASS_FLOWING = "⏳";

    /**
     * Particle glyphs: sparkle-style marks, no letterforms.
     */
    public static final String[] SPARKLES = {STAR_OPERATOR, MIDDLE_DOT, STAR, SNOWFLAKE, DIAMOND, BULLET_OPERATOR, STAR_OUTLINE, ASTERISM};

    /**
     * Private, so the class serves only as a constant holder. SPARKLES must keep at least one
     * entry, because IndicatorAnim.index returns -1 for a length of zero.
     */
    private Glyphs() {
    }
}
