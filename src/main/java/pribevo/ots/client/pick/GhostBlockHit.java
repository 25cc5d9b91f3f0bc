package pribevo.ots.client.pick;

import pribevo.ots.client.scene.SceneObject;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * Ray hit on a ghost block, with its grid key in object-local voxel space and its distance along
 * the ray from the eye.
 */
public record GhostBlockHit(SceneObject object, long gridKey, int blockId, Direction face, Vec3 location, double distance) {
}
