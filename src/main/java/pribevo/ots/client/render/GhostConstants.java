package pribevo.ots.client.render;

public final class GhostConstants {

    public static final float MESH_ALPHA              = 1.0f;
    public static final float VOXEL_ALPHA             = 1.0f;
    public static final float BLOCK_OPAQUE_ALPHA      = 1.0f;
    public static final float BLOCK_TRANSLUCENT_ALPHA = 0.65f;

    // View-only alpha for the translucent blockify mode: 50%
    public static final float BLOCK_TRANSLUCENT_VIEW_ALPHA = 0.5f;

    /**
     * These are per-face brightness multipliers: top faces are full, bottom faces are darkest, and
     * Z faces are brighter than X faces.
     */
    public static final float SHADE_UP    = 1.0f;
    public static final float SHADE_DOWN  = 0.5f;
    public static final float SHADE_Z     = 0.8f;
    public static final float SHADE_X     = 0.6f;
    public static final int   FULL_BRIGHT = 0x00F000F0;
    public static final int   SECTION_SIZE     = 64;
    public static final int   SPLAT_SECTION_SIZE = 64;

    // Number of standard deviations a splat's Gaussian is rendered out to.
    public static final float   SPLAT_SIGMA_EXTENT   = 2.0f;

    // Per-axis clamp: a splat's smallest radius is at least this fraction of
    // its longest.
    public static final float   SPLAT_MIN_AXIS_RATIO = 0.15f;

    // Falloff value that SPLAT_DISC_RADIUS_SQUARED is derived from.
    public static final float   SPLAT_FALLOFF_CUTOFF = 0.25f;

    // -2 * ln(SPLAT_FALLOFF_CUTOFF) / SPLAT_SIGMA_EXTENT^2, capped at 1.
    public static final float SPLAT_DISC_RADIUS_SQUARED = discRadiusSquared();

    public static final float SPLAT_MIN_OPACITY = 0.2f;

    private static float discRadiusSquared() {
        // The 4.0 stands for SPLAT_SIGMA_EXTENT squared and has to change along with it. With a
        // cutoff of 0.25: -2 * ln(0.25) / 4 = 2.773 / 4, which is about 0.693, so it stays under
        // the cap of 1.
        double dsq = -2.0 * Math.log(SPLAT_FALLOFF_CUTOFF) / 4.0;
        return (float) Math.min(dsq, 1.0);
    }

    private GhostConstants() {}
}
