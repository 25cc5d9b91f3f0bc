package pribevo.ots.client.render.mesh;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import pribevo.ots.client.render.GhostConstants;
import pribevo.ots.client.render.GhostTextures;
import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.core.common.ColorRgb;
import pribevo.ots.core.mesh.MeshBounds;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Submits a mesh ghost to the collector, one custom-geometry submit per texture batch, placed by
 * the object's transform: position, rotation, scale, about its origin.
 */
public final class MeshGhostRenderer {
    private MeshGhostRenderer() {
    }

    public static void render(
        final SceneObject object, final MeshGhostData data, final Map<Integer, Identifier> textureIds,
        final PoseStack poseStack, final SubmitNodeCollector collector, final Vec3 cameraPos, final Frustum frustum
    ) {
        // The whole mesh is culled at once; a mesh ghost is one object, not a grid of sections.
        if (data.batches().isEmpty() || !frustum.isVisible(worldBounds(object, data.bounds()))) {
            return;
        }
        // Camera-relative, so large world coordinates lose no float precision.
        final Vector3d position = object.position();
        // The order is translate, rotate, scale, then subtract origin, so a vertex at the origin
        // lands at the object position. worldBounds applies the same order.
        final Matrix4f model = new Matrix4f()
            .translation((float) (position.x - cameraPos.x), (float) (position.y - cameraPos.y), (float) (position.z - cameraPos.z))
            .rotate(object.rotation())
            .scale(object.scale())
            .translate(-object.origin().x, -object.origin().y, -object.origin().z);
        // Normals take the inverse transpose, so a non-uniform scale still leaves them upright.
        final Matrix3f normalMatrix = model.normal(new Matrix3f());
        // Rounded to the nearest integer, e.g. 0.5 gives 127.5 + 0.5, so 128. The min caps values
        // above 1 at 255.
        final int alpha = Math.min(255, (int) (GhostConstants.MESH_ALPHA * 255.0F + 0.5F));

        for (final MeshGhostData.Batch batch : data.batches()) {
            // A texture that failed to register draws white rather than not at all.
            final Identifier texture = batch.textureIndex() == MeshGhostData.NO_TEXTURE
                ? GhostTextures.WHITE
                : textureIds.getOrDefault(batch.textureIndex(), GhostTextures.WHITE);
            // The callback runs later, when the collector emits geometry. pose.pose() is the
            // camera pose at that point, and model is applied on top of it.
            collector.submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(texture), (pose, consumer) -> {
                final Matrix4f matrix = new Matrix4f(pose.pose()).mul(model);
                final float[] v = batch.vertices();
                final int[] colours = batch.colours();
                final Vector3f normal = new Vector3f();
                // Steps by three colours, one triangle per step.
                for (int first = 0; first + 2 < colours.length; first += 3) {
                    // The three corners share the face normal, so it is turned once per triangle.
                    final int n = first * MeshGhostData.Batch.STRIDE;
                    // Normalised again, because the normal matrix keeps the scale's effect on
                    // length.
                    normalMatrix.transform(normal.set(v[n + 5], v[n + 6], v[n + 7])).normalize();
                    // The render type draws quads, so each triangle is sent as a quad whose last
                    // corner repeats its third.
                    for (int corner = 0; corner < 4; corner++) {
                        // Corners 0, 1, 2 and 2 again make the degenerate fourth corner.
                        final int i = first + Math.min(corner, 2);
                        final int o = i * MeshGhostData.Batch.STRIDE;
                        final int rgb = colours[i];
                        consumer.addVertex(matrix, v[o], v[o + 1], v[o + 2])
                            .setColor(ColorRgb.red(rgb), ColorRgb.green(rgb), ColorRgb.blue(rgb), alpha)
                            .setUv(v[o + 3], v[o + 4])
                            .setLight(GhostConstants.FULL_BRIGHT)
                            .setNormal(normal.x, normal.y, normal.z);
                    }
                }
            });
        }
    }

    /**
     * World box around the transformed corners of source-local bounds: each corner moves to
     * position + R * (scale * (corner - origin)).
     */
    public static AABB worldBounds(final SceneObject object, final MeshBounds bounds) {
        final Vector3d position = object.position();
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (final Vector3f corner : bounds.corners()) {
            // The result goes to a new vector, so the bounds' own corners stay unchanged.
            final Vector3f local = corner.sub(object.origin(), new Vector3f()).mul(object.scale()).rotate(object.rotation());
            minX = Math.min(minX, position.x + local.x);
            minY = Math.min(minY, position.y + local.y);
            minZ = Math.min(minZ, position.z + local.z);
            maxX = Math.max(maxX, position.x + local.x);
            maxY = Math.max(maxY, position.y + local.y);
            maxZ = Math.max(maxZ, position.z + local.z);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
