package pribevo.ots.core.voxel.modifiers;

import java.util.List;

import pribevo.ots.core.voxel.VoxelMesh;
import pribevo.ots.core.voxel.interior.VoxelSolidity;

/** Applies an ordered {@link VoxelModifierInstance} pipeline to a {@link VoxelMesh}. */
public final class VoxelModifiers {
    /**
     * Static-only holder; the private constructor blocks instances.
     */
    private VoxelModifiers() {
    }

    /**
     * Whether any <em>enabled</em> modifier in the pipeline reads the object's interior.
     *
     * <p>Disabled operations are skipped by {@link #apply}, so they are not counted here either.
     * Callers can ask this before building a {@link VoxelSolidity}.
     */
    public static boolean usesInteriorAnalysis(List<VoxelModifierInstance> modifiers) {
        // An empty list, or one with every instance disabled, yields false.
        return modifiers.stream()
                .filter(VoxelModifierInstance::enabled)
                .anyMatch(instance -> VoxelModifierKind.of(instance.modifier()).usesInteriorAnalysis());
    }

    /**
     * Run the enabled modifiers, in order, on {@code mesh}. Seeded modifiers draw from
     * {@code seed}.
     *
     * <p>Derives the interior occupancy from {@code mesh} before any modifier runs. Callers that
     * already hold a {@link VoxelSolidity} can pass it to
     * {@link #apply(VoxelMesh, List, int, VoxelSolidity)} instead.
     */
    public static void apply(VoxelMesh mesh, List<VoxelModifierInstance> modifiers, int seed) {
        // The occupancy is built even when no enabled modifier reads it; callers can check
        // usesInteriorAnalysis first and use the four-argument overload to avoid that cost.
        apply(mesh, modifiers, seed, VoxelSolidity.occupancyOf(mesh));
    }

    /**
     * The same solidity is handed to every interior-reading step, even after earlier steps have
     * changed the mesh colours.
     */
    public static void apply(VoxelMesh mesh, List<VoxelModifierInstance> modifiers, int seed, VoxelSolidity solidity) {
        // Modifiers run in list order and each works on the mesh left by the previous one, so
        // reordering the list changes the result.
        for (VoxelModifierInstance instance : modifiers) {
            if (!instance.enabled()) {
                continue;
            }
            switch (instance.modifier()) {
                case HsvModifier h -> h.apply(mesh);
                case ContrastModifier c -> c.apply(mesh);
                case DitheringModifier d -> d.apply(mesh);
                // Every seeded modifier gets the same seed, so the output for a given seed and
                // pipeline stays the same across runs.
                case NoiseModifier n -> n.apply(mesh, seed);
                case QuantisationModifier q -> q.apply(mesh);
                case SharpeningModifier s -> s.apply(mesh);
                case BlurModifier b -> b.apply(mesh);
                case RemapModifier r -> r.apply(mesh);
                case EdgeHighlightModifier e -> e.apply(mesh, seed, solidity);
                case AmbientOcclusionModifier o -> o.apply(mesh, seed, solidity);
                case ClusteringModifier c -> c.apply(mesh, seed);
                case KuwaharaModifier k -> k.apply(mesh);
                case MedianCutModifier m -> m.apply(mesh);
                case PaletteModifier p -> p.apply(mesh);
            }
        }
    }
}
