package pribevo.ots.core.voxel.interior;

/** How {@link VoxelSolidifier} colours filled interior cells. */
public enum InteriorFill {
    /** Each cell copies the colour of the nearest shell voxel. */
    NEAREST_SURFACE("Nearest surface"),
    /** Every cell takes the mesh's mean colour. */
    AVERAGE("Average"),
    /** Every cell takes the fixed colour from the settings. */
    FIXED("Fixed");

    /**
     * Text returned by label(), separate from the constant's name().
     */
    private final String label;

    InteriorFill(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
