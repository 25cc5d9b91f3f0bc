package pribevo.ots.core.voxel.interior;

/** How the interior analysis treats gaps in a model's surface. */
public enum HoleHandling {
    /** Only a perfectly closed surface encloses an interior. */
    STRICT("Strict"),
    /** Gaps up to the radius are closed for the analysis only; the model is unchanged. */
    TOLERANT("Tolerant"),
    /** As {@link #TOLERANT}, and the cells that close the gaps become real voxels. */
    PATCH("Patch holes");

    /**
     * Text returned by label(), separate from the constant's name().
     */
    private final String label;

    HoleHandling(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
