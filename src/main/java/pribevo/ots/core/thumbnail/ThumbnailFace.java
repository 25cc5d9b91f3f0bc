package pribevo.ots.core.thumbnail;

/** An axis-aligned cell has exactly three differently-oriented faces in an isometric view. */
public enum ThumbnailFace {
    /** The face normal to +Y — what the app labels "up". */
    TOP(1.0f),
    /** The vertical face whose normal is +X. */
    EAST(0.8f),
    /** The vertical face whose normal is +Z. */
    SOUTH(0.6f);

    private final float shade;

    ThumbnailFace(float shade) {
        this.shade = shade;
    }

    /** Scales the face's base colour by a fixed directional shade; kept as RGB. */
    public int shade(int rgb) {
        // The shade is at most 1.0, so every rounded channel stays within 0..255.
        int r = Math.round(((rgb >> 16) & 0xFF) * shade);
        int g = Math.round(((rgb >> 8) & 0xFF) * shade);
        int b = Math.round((rgb & 0xFF) * shade);
        return (r << 16) | (g << 8) | b;
    }
}
