package pribevo.ots.core.voxel.modifiers;

/**
 * The {@link VoxelModifier} variant types OTS ships, as enumerable tags.
 *
 * <p>{@link #of} and {@link #createDefault} map between kinds and modifiers in one place. Display
 * metadata ({@link #label}, {@link #description}) is here too, so every caller shows the same name
 * for a variant.
 */
public enum VoxelModifierKind {
    /**
     * Declaration order is the enum's ordinal order, so reordering entries changes ordinal() and
     * values() order for anything that relies on them.
     */
    HSV("HSV", "Shift hue, saturation and brightness"),
    CONTRAST("Contrast", "Push colours apart from mid-grey, or pull them together"),
    DITHERING("Dithering", "Scatter nearby colours so banding reads as texture"),
    NOISE("Noise", "Add random colour variation, for a weathered look"),
    QUANTISATION("Quantisation", "Snap colours to a coarser step, flattening gradients"),
    SHARPENING("Sharpening", "Exaggerate the difference between neighbouring voxels"),
    BLUR("Blur", "Average each voxel with its neighbours, softening detail"),
    REMAP("Remap", "Replace one colour (and everything near it) with another"),
    EDGE_HIGHLIGHT("Edge Highlight", "Tint the object's convex edges, to pick out its shape"),
    AMBIENT_OCCLUSION("Ambient Occlusion", "Darken creases and corners, as if they were shadowed"),
    CLUSTERING("Clustering", "Group colours into a chosen number of clusters"),
    KUWAHARA("Kuwahara", "Flatten into painterly regions while keeping edges crisp"),
    MEDIAN_CUT("Median Cut", "Reduce to the N most representative colours"),
    PALETTE("Colour Palette", "Force every voxel to the nearest of your own colours");

    private final String label;
    private final String description;

    VoxelModifierKind(String label, String description) {
        this.label = label;
        this.description = description;
    }

    public String label() {
        return label;
    }

    public String description() {
        return description;
    }

    /** Whether this kind is a pro feature. */
    public boolean isPro() {
        // Every constant is listed with no default branch, so adding a kind fails to compile until
        // it is placed on one side or the other.
        return switch (this) {
            case HSV, CONTRAST, DITHERING, NOISE, QUANTISATION, SHARPENING, BLUR, REMAP -> false;
            case EDGE_HIGHLIGHT, AMBIENT_OCCLUSION, CLUSTERING, KUWAHARA, MEDIAN_CUT, PALETTE -> true;
        };
    }

    /**
     * Whether instances of this modifier read the object's <em>interior</em> (the solid occupancy
     * mask) rather than only its outside surface.
     *
     * <p>Building the occupancy mask is not free, so callers consult this first and build it only
     * when it is true.
     */
    public boolean usesInteriorAnalysis() {
        // Only these two kinds receive the VoxelSolidity in VoxelModifiers.apply; keep this list
        // in step with that dispatch, or the mask is either skipped when needed or built for
        // nothing.
        return switch (this) {
            case EDGE_HIGHLIGHT, AMBIENT_OCCLUSION -> true;
            case HSV, CONTRAST, DITHERING, NOISE, QUANTISATION, SHARPENING, BLUR, REMAP,
                 CLUSTERING, KUWAHARA, MEDIAN_CUT, PALETTE -> false;
        };
    }

    /**
     * The switch has no default branch and covers each modifier type once, so a new VoxelModifier
     * type must be added here as well as to createDefault and VoxelModifiers.apply.
     */
    public static VoxelModifierKind of(VoxelModifier modifier) {
        return switch (modifier) {
            case HsvModifier ignored -> HSV;
            case ContrastModifier ignored -> CONTRAST;
            case DitheringModifier ignored -> DITHERING;
            case NoiseModifier ignored -> NOISE;
            case QuantisationModifier ignored -> QUANTISATION;
            case SharpeningModifier ignored -> SHARPENING;
            case BlurModifier ignored -> BLUR;
            case RemapModifier ignored -> REMAP;
            case EdgeHighlightModifier ignored -> EDGE_HIGHLIGHT;
            case AmbientOcclusionModifier ignored -> AMBIENT_OCCLUSION;
            case ClusteringModifier ignored -> CLUSTERING;
            case KuwaharaModifier ignored -> KUWAHARA;
            case MedianCutModifier ignored -> MEDIAN_CUT;
            case PaletteModifier ignored -> PALETTE;
        };
    }

    /** A fresh default {@link VoxelModifier} of this kind. */
    public VoxelModifier createDefault() {
        // Each call returns whatever the variant's defaults() gives, so callers get one instance
        // per call from this method.
        return switch (this) {
            case HSV -> HsvModifier.defaults();
            case CONTRAST -> ContrastModifier.defaults();
            case DITHERING -> DitheringModifier.defaults();
            case NOISE -> NoiseModifier.defaults();
            case QUANTISATION -> QuantisationModifier.defaults();
            case SHARPENING -> SharpeningModifier.defaults();
            case BLUR -> BlurModifier.defaults();
            case REMAP -> RemapModifier.defaults();
            case EDGE_HIGHLIGHT -> EdgeHighlightModifier.defaults();
            case AMBIENT_OCCLUSION -> AmbientOcclusionModifier.defaults();
            case CLUSTERING -> ClusteringModifier.defaults();
            case KUWAHARA -> KuwaharaModifier.defaults();
            case MEDIAN_CUT -> MedianCutModifier.defaults();
            case PALETTE -> PaletteModifier.defaults();
        };
    }
}
