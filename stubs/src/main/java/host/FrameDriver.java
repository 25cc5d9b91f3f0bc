// Stand-in launcher helper for the frame host line: draws a frame from the player's eye through the level render
// events, as the game does after each tick, and prints what it drew.
package host;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joml.Vector3d;
import org.joml.Vector3f;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.phys.Vec3;

/** Draws and prints the world frame. */
public final class FrameDriver {
    /**
     * These are fixed here, while the game takes the field of view from its options and the far
     * plane from the render distance.
     */
    private static final float FOV_DEGREES = 70.0F;
    private static final float NEAR = 0.05F;
    private static final float FAR = 512.0F;
    /** The ghost vertex (GhostPipelines): position as 3 floats, then UV and colour. */
    private static final int VERTEX_BYTES = 24;

    private static Vec3 camera = Vec3.ZERO;
    private static List<SubmitNodeCollector.Submission> submissions = List.of();
    private static List<RenderPass.Draw> draws = List.of();

    private FrameDriver() {
    }

    /** One frame from the player's eye: the submits are collected, then the after-translucent pass draws. */
    public static void draw(Minecraft minecraft) {
        LocalPlayer player = minecraft.player;
        LevelRenderState state = new LevelRenderState();
        CameraRenderState cameraState = state.cameraRenderState;
        // A partial tick of 1 puts the eye at this tick's position; the game interpolates from the
        // previous tick by the frame's partial tick.
        cameraState.pos = player.getEyePosition(1.0F);
        // View space looks along -z: the half turn brings yaw 0 (looking +z) there, then the pitch tilts it down.
        cameraState.viewRotationMatrix.rotationX((float) Math.toRadians(player.getXRot()))
                .rotateY((float) Math.toRadians(player.getYRot() + 180.0F));
        Window window = minecraft.getWindow();
        cameraState.projectionMatrix.setPerspective((float) Math.toRadians(FOV_DEGREES),
                (float) window.getGuiScaledWidth() / window.getGuiScaledHeight(), NEAR, FAR);
        GpuDevice device = RenderSystem.getDevice();
        device.draws.clear();
        Context context = new Context(state, new PoseStack(), new SubmitNodeCollector());
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(context);
        LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.invoker().afterTranslucentTerrain(context);
        camera = cameraState.pos;
        submissions = context.submitNodeCollector().submissions;
        draws = List.copyOf(device.draws);
        device.draws.clear();
    }

    /**
     * The world positions (to 1/1000 block) the last frame drew, by render type or by pipeline and alpha, in
     * drawing order; an indexed draw gives each vertex it uses once.
     */
    public static Map<String, List<Vector3d>> drawn() {
        Map<String, List<Vector3d>> drawn = new LinkedHashMap<>();
        for (SubmitNodeCollector.Submission submission : submissions) {
            List<Vector3d> positions = drawn.computeIfAbsent(submission.type(), type -> new ArrayList<>());
            submission.positions().forEach(position -> positions.add(world(position)));
        }
        for (RenderPass.Draw draw : draws) {
            String type = draw.pipeline() + String.format(Locale.ROOT, " alpha %.2f", draw.alpha());
            List<Vector3d> positions = drawn.computeIfAbsent(type, each -> new ArrayList<>());
            ByteBuffer indices = draw.indexBuffer().data();
            ByteBuffer vertices = draw.vertexBuffer().data();
            Set<Integer> used = new HashSet<>();
            for (int i = 0; i < draw.indexCount(); i++) {
                int vertex = draw.baseVertex() + indices.getInt(i * Integer.BYTES);
                if (used.add(vertex)) {
                    int at = vertex * VERTEX_BYTES;
                    Vector3f relative = draw.modelView().transformPosition(vertices.getFloat(at),
                            vertices.getFloat(at + 4), vertices.getFloat(at + 8), new Vector3f());
                    positions.add(world(new Vector3d(relative)));
                }
            }
        }
        return drawn;
    }

    /** Prints, per render type or pipeline of the last frame, its vertex count and their world bounds. */
    public static void print(PrintStream out) {
        out.println("Frame from " + format(new Vector3d(camera.x, camera.y, camera.z)) + ":");
        Map<String, List<Vector3d>> drawn = drawn();
        if (drawn.isEmpty()) {
            out.println("  nothing drawn");
        }
        drawn.forEach((type, positions) -> {
            Vector3d min = new Vector3d(Double.POSITIVE_INFINITY);
            Vector3d max = new Vector3d(Double.NEGATIVE_INFINITY);
            positions.forEach(position -> {
                min.min(position);
                max.max(position);
            });
            out.println("  " + type + ": " + positions.size() + " vertices"
                    + (positions.isEmpty() ? "" : ", " + format(min) + " to " + format(max)));
        });
    }

    /** Adds the camera back to a camera-relative position. */
    private static Vector3d world(Vector3d relative) {
        return new Vector3d(round(relative.x + camera.x), round(relative.y + camera.y), round(relative.z + camera.z));
    }

    private static double round(double value) {
        // Adding 0 turns -0.0 into 0.0.
        return Math.round(value * 1000.0) / 1000.0 + 0.0;
    }

    private static String format(Vector3d position) {
        return String.format(Locale.ROOT, "%.2f %.2f %.2f", position.x, position.y, position.z);
    }

    private record Context(LevelRenderState levelState, PoseStack poseStack, SubmitNodeCollector submitNodeCollector)
            implements LevelRenderContext {
    }
}
