package pribevo.ots.core.voxel.modifiers;

import pribevo.ots.core.common.Neighbourhood;
import pribevo.ots.core.voxel.interior.VoxelSolidity;

/**
 * Geometric neighbourhood curvature over a solid occupancy, measured from the fraction of the
 * cube around a voxel that is solid, relative to the density of a locally flat surface.
 */
public final class VoxelCurvature {
    public static final int MIN_RADIUS = 1;
    public static final int MAX_RADIUS = 3;
    public static final int DEFAULT_RADIUS = 2;

    /**
     * The default threshold, in convexity units.
     */
    public static final float DEFAULT_THRESHOLD = 0.1f;

    /**
     * Only the first CARDINAL_COUNT entries of Neighbourhood.RELAYS are read, the face neighbours.
     */
    private static final int CARDINAL_COUNT = Neighbourhood.relayCountFor(Neighbourhood.Calculations.CARDINAL);

    private VoxelCurvature() {
    }

    /** Clamps the radius into the supported range. */
    public static int clampRadius(int radius) {
        return Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, radius));
    }

    /** Density of a locally flat surface: the fraction of the cube filled below a voxel-resolution flat ground. */
    public static float flatDensity(int radius) {
        // For radius 2 this is 3/5 = 0.6: the voxel's own layer and the layers below fill 3 of the
        // 5 layers.
        return (radius + 1.0f) / (2.0f * radius + 1.0f);
    }

    /** Maximum convexity: a lone solid voxel with nothing else solid within the radius. */
    public static float maxConvexity(int radius) {
        // For radius 2 this is 0.6 - 1/125 = 0.592, since the lone voxel itself is counted.
        return flatDensity(radius) - 1.0f / cellCount(radius);
    }

    /** Upper bound of concavity: a voxel whose whole neighbourhood within the radius is solid. */
    public static float maxConcavity(int radius) {
        // For radius 2 this is 0.4.
        return 1.0f - flatDensity(radius);
    }

    /** The raw fraction of the cube neighbourhood filled by solid. */
    public static float density(VoxelSolidity solidity, int x, int y, int z, int radius) {
        int solid = 0;
        // The cell itself is counted, so density is never zero for a solid voxel.
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    if (solidity.isSolid(x + dx, y + dy, z + dz)) {
                        solid++;
                    }
                }
            }
        }
        // Radius 2 divides by 125 cells; the radius is not clamped here.
        return (float) solid / cellCount(radius);
    }

    /** Relative convexity: zero on a locally flat surface, positive on convexities, negative on concavities. */
    public static float convexity(VoxelSolidity solidity, int x, int y, int z, int radius) {
        return flatDensity(radius) - density(solidity, x, y, z, radius);
    }

    /** Whether any face neighbour of the voxel is not solid. */
    public static boolean isSurface(VoxelSolidity solidity, int x, int y, int z) {
        for (int bit = 0; bit < CARDINAL_COUNT; bit++) {
            Neighbourhood.Relay relay = Neighbourhood.RELAYS[bit];
            if (!solidity.isSolid(x + relay.dx(), y + relay.dy(), z + relay.dz())) {
                return true;
            }
        }
        return false;
    }

    private static int cellCount(int radius) {
        int side = 2 * radius + 1;
        return side * side * side;
    }
}
