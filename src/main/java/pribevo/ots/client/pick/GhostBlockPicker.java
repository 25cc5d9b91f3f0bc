package pribevo.ots.client.pick;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Optional;

import pribevo.ots.client.render.GhostRenderer;
import pribevo.ots.client.render.SliceRange;
import pribevo.ots.client.scene.OtsClientState;
import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.client.scene.ViewMode;
import pribevo.ots.core.block.BlockMesh;
import pribevo.ots.core.common.VoxelKey;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Finds the nearest ghost block under a ray across all scene objects.
 */
public final class GhostBlockPicker {
    private GhostBlockPicker() {
    }

    public static Optional<GhostBlockHit> pick(Vec3 from, Vec3 direction, double maxDistance) {
        GhostBlockHit nearest = null;
        for (SceneObject object : OtsClientState.objects()) {
            // Only visible, not-yet-applied objects shown as blocks can be hit.
            if (!object.isVisible() || object.isApplied() || object.effectiveViewMode() != ViewMode.BLOCKS) {
                continue;
            }

            // Each later object is searched only up to the closest hit so far. So a non-null
            // result is always nearer, and nearest can be replaced without comparing distances.
            GhostBlockHit hit = pickObject(object, from, direction, nearest == null ? maxDistance : nearest.distance());
            if (hit != null) {
                nearest = hit;
            }
        }
        return Optional.ofNullable(nearest);
    }

    // Walks the voxel grid cell by cell along the ray until a visible block is found
    private static GhostBlockHit pickObject(SceneObject object, Vec3 from, Vec3 direction, double maxDistance) {
        BlockMesh blocks = object.blocks();
        SliceRange slice = SliceRange.from(object.sliceSettings());
        LongSet hidden = GhostRenderer.hiddenBlockKeys(object);
        Vector3d offset = object.blockRenderOffset();

        // The ray origin is moved into grid space by taking away the render offset. The distances
        // found stay valid in world space because the direction is not changed.
        double originX = from.x - offset.x;
        double originY = from.y - offset.y;
        double originZ = from.z - offset.z;

        int x = Mth.floor(originX);
        int y = Mth.floor(originY);
        int z = Mth.floor(originZ);

        int stepX = step(direction.x);
        int stepY = step(direction.y);
        int stepZ = step(direction.z);

        double nextX = firstCrossing(originX, direction.x, x);
        double nextY = firstCrossing(originY, direction.y, y);
        double nextZ = firstCrossing(originZ, direction.z, z);

        double intervalX = crossingInterval(direction.x);
        double intervalY = crossingInterval(direction.y);
        double intervalZ = crossingInterval(direction.z);

        // This face is used only when the origin cell itself holds a block. It is then the face
        // pointing back toward the viewer.
        Direction face = Direction.getApproximateNearest(-direction.x, -direction.y, -direction.z);
        double distance = 0.0;

        // Distance is the ray parameter. It equals blocks travelled only when the direction is a
        // unit vector, as the view vector is.
        while (distance <= maxDistance) {
            long key = VoxelKey.pack(x, y, z);
            // Cells outside the slice, or hidden by the renderer, are stepped through as if empty.
            // A stored block id of 0 is also treated as empty.
            if (slice.contains(y) && !hidden.contains(key) && blocks.blocks().containsKey(key)) {
                int blockId = BlockMesh.getBlockId(blocks.getBlockAt(key));
                if (blockId != 0) {
                    return new GhostBlockHit(object, key, blockId, face, from.add(direction.scale(distance)), distance);
                }
            }

            // Steps along whichever axis boundary comes first. Ties go to X, then Y. The face
            // entered is opposite to the step direction.
            if (nextX <= nextY && nextX <= nextZ) {
                distance = nextX;
                nextX += intervalX;
                x += stepX;
                face = stepX > 0 ? Direction.WEST : Direction.EAST;
            } else if (nextY <= nextZ) {
                distance = nextY;
                nextY += intervalY;
                y += stepY;
                face = stepY > 0 ? Direction.DOWN : Direction.UP;
            } else {
                distance = nextZ;
                nextZ += intervalZ;
                z += stepZ;
                face = stepZ > 0 ? Direction.NORTH : Direction.SOUTH;
            }
        }

        return null;
    }

    /**
     * A zero component gives -1, but that axis is never stepped, because its crossing is infinite.
     */
    private static int step(double component) {
        return component > 0.0 ? 1 : -1;
    }

    /**
     * Ray distance to the first grid boundary on this axis. For example, origin 2.3 moving +0.5
     * reaches 3.0 at (3.0 - 2.3) / 0.5 = 1.4.
     */
    private static double firstCrossing(double origin, double component, int cell) {
        if (component == 0.0) {
            return Double.POSITIVE_INFINITY;
        }
        double boundary = component > 0.0 ? cell + 1.0 : cell;
        return (boundary - origin) / component;
    }

    /**
     * Distance between successive boundaries on one axis. A component of 0.5 gives 2.0, and 0
     * gives infinity, so that axis is never chosen.
     */
    private static double crossingInterval(double component) {
        return component == 0.0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / component);
    }
}
