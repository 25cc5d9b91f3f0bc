package pribevo.ots.core.voxel.interior;

/**
 * Interior analysis and fill settings of one object.
 *
 * @param holeHandling              how gaps in the surface are treated
 * @param radius                    largest gap, in voxels (1..3), that still counts as closed; unused by STRICT
 * @param fillInterior              turn enclosed empty space into voxels
 * @param fill                      how filled cells are coloured
 * @param fixedColour               packed sRGB colour for {@link InteriorFill#FIXED}
 * @param modifiersApplyToAllVoxels fill before the modifier stack runs, so modifiers reach the fill too
 * @param removeHiddenVoxels        drop voxels whose six faces are covered; excludes {@code fillInterior}
 */
public record InteriorSettings(HoleHandling holeHandling, int radius, boolean fillInterior, InteriorFill fill,
        int fixedColour, boolean modifiersApplyToAllVoxels, boolean removeHiddenVoxels) {

    /**
     * Tolerant analysis closing gaps of one voxel, no fill, hidden voxels kept; the fixed colour
     * only matters once fill is FIXED.
     */
    public static InteriorSettings defaults() {
        return new InteriorSettings(HoleHandling.TOLERANT, 1, false, InteriorFill.NEAREST_SURFACE, 0x808080,
                false, false);
    }
}
