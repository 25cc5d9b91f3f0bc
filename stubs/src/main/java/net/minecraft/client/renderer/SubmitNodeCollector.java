// Stand-in for Minecraft's collector of world draw submissions: draws nothing, but records each submission's
// vertex positions so the host can print what a frame drew.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

public class SubmitNodeCollector {
    /** The submissions so far, in order. */
    public final List<Submission> submissions = new ArrayList<>();

    /** Runs the renderer at once, keeping the positions it writes (moved by their pose: camera-relative). */
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        List<Vector3d> positions = new ArrayList<>();
        renderer.render(poseStack.last(), new Recorder(positions));
        submissions.add(new Submission(renderType.toString(), positions));
    }

    /** Keeps the points of the group's triangle fans, made camera-relative like the other submissions. */
    public void submitGizmoPrimitives(DrawableGizmoPrimitives.Group group, CameraRenderState camera, boolean onTop) {
        List<Vector3d> positions = new ArrayList<>();
        for (DrawableGizmoPrimitives.TriangleFan fan : group.triangleFans()) {
            for (Vec3 point : fan.points()) {
                positions.add(new Vector3d(point.x - camera.pos.x, point.y - camera.pos.y, point.z - camera.pos.z));
            }
        }
        submissions.add(new Submission("gizmo", positions));
    }

    /** Writes geometry for one submission. */
    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }

    /** One submission: what it drew with and its camera-relative vertex positions. */
    public record Submission(String type, List<Vector3d> positions) {
    }

    /** Keeps each vertex position, moved by the pose it was written with; drops the other attributes. */
    private record Recorder(List<Vector3d> positions) implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
            positions.add(new Vector3d(pose.transformPosition(x, y, z, new Vector3f())));
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setLight(int packedLight) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            return this;
        }
    }
}
