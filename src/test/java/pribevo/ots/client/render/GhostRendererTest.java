package pribevo.ots.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import host.Launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pribevo.ots.client.scene.OtsClientState;
import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.client.scene.ViewMode;
import pribevo.ots.core.mesh.ColouredPrimitive;
import pribevo.ots.core.mesh.OtsMesh;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.LevelRenderState;

/** Ghost frames drawn through the mod's level render hooks, with the camera at the world origin. */
public class GhostRendererTest {

    /** World positions written by the last frame's line submits (outlines) and other submits (mesh ghosts). */
    private static final List<Vector3f> LINES = new ArrayList<>();
    private static final List<Vector3f> MESH = new ArrayList<>();

    @BeforeAll
    static void startHost() throws IOException {
        Launcher.start(Files.createTempDirectory("ots-ghost"));
    }

    /** Objects other tests left in the shared scene would draw too. */
    @BeforeEach
    void clearScene() {
        OtsClientState.reset();
    }

    @Test
    void eachViewModeOfTheSelectedObjectShowsItsGhostAndOutline() {
        SceneObject object = new SceneObject(OtsClientState.nextId(), "cube", null, new Vector3d(4, 70, 4));
        object.attachMesh(cube(2), "cube.glb");
        OtsClientState.addObject(object);
        OtsClientState.select(object.id());
        tickUntil(object::hasValidBlocks);

        // Mesh: twelve triangles, each sent as a quad, inside the source box moved to the position.
        object.setViewMode(ViewMode.MESH);
        frameUntil(() -> !MESH.isEmpty());
        assertEquals(48, MESH.size());
        assertOutline(4, 70, 4, 6, 72, 6);
        // Voxels: the full 3x3x3 grid, drawn half a block back so cells centre on the samples.
        object.setViewMode(ViewMode.VOXELS);
        frameUntil(() -> MESH.isEmpty() && outlineMin().x == 3.5F);
        assertOutline(3.5F, 69.5F, 3.5F, 6.5F, 72.5F, 6.5F);
        // Blocks, opaque or translucent: the same grid on whole blocks.
        object.setViewMode(ViewMode.BLOCKS);
        object.setTranslucentBlocks(true);
        frameUntil(() -> outlineMin().x == 4.0F);
        assertOutline(4, 70, 4, 7, 73, 7);

        // Unselected, no outline; hidden, nothing at all.
        OtsClientState.deselect();
        frame();
        assertTrue(LINES.isEmpty());
        object.setVisible(false);
        object.setViewMode(ViewMode.MESH);
        frame();
        assertTrue(MESH.isEmpty());
        OtsClientState.removeObject(object.id());
    }

    @Test
    void aFailedGhostBuildStillLetsTheNextChangeRebuild() {
        // Index 5 points past the three vertices, so the mesh ghost build throws.
        OtsMesh broken = new OtsMesh();
        broken.addColouredPrimitive(new ColouredPrimitive(new float[9], new int[] {0, 1, 5}, new float[9], true, 0));
        SceneObject object = new SceneObject(OtsClientState.nextId(), "broken", null, new Vector3d(0, 80, 0));
        object.attachMesh(broken, "broken.glb");
        object.setViewMode(ViewMode.MESH);
        OtsClientState.addObject(object);
        frame();
        Launcher.tick(10);

        // A new source must rebuild the ghost after the failure.
        object.attachMesh(cube(2), "cube.glb");
        frameUntil(() -> !MESH.isEmpty());
        assertEquals(48, MESH.size());
        OtsClientState.removeObject(object.id());
    }

    /** An axis-aligned cube from the origin to (size, size, size), twelve solid red triangles. */
    public static OtsMesh cube(float size) {
        float[] p = new float[24];
        for (int i = 0; i < 8; i++) {
            p[i * 3] = (i & 1) * size;
            p[i * 3 + 1] = (i >> 1 & 1) * size;
            p[i * 3 + 2] = (i >> 2 & 1) * size;
        }
        int[] indices = {
            0, 2, 3, 0, 3, 1, 4, 5, 7, 4, 7, 6, 0, 1, 5, 0, 5, 4,
            2, 6, 7, 2, 7, 3, 0, 4, 6, 0, 6, 2, 1, 3, 7, 1, 7, 5,
        };
        OtsMesh mesh = new OtsMesh();
        mesh.addColouredPrimitive(new ColouredPrimitive(p, indices, new float[24], true, 0xFF0000));
        return mesh;
    }

    /** The selection box is the first of the two outlined boxes (the second marks the origin). */
    private static void assertOutline(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        assertEquals(48, LINES.size());
        assertEquals(new Vector3f(minX, minY, minZ), outlineMin());
        Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
        LINES.subList(0, 24).forEach(max::max);
        assertEquals(new Vector3f(maxX, maxY, maxZ), max);
    }

    private static Vector3f outlineMin() {
        Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
        LINES.subList(0, Math.min(24, LINES.size())).forEach(min::min);
        return min;
    }

    /** One frame through the level render hooks: collect the submits, then the after-translucent draw. */
    private static void frame() {
        LINES.clear();
        MESH.clear();
        PoseStack poseStack = new PoseStack();
        LevelRenderState levelState = new LevelRenderState();
        SubmitNodeCollector collector = new SubmitNodeCollector() {
            @Override
            public void submitCustomGeometry(PoseStack stack, RenderType type, CustomGeometryRenderer renderer) {
                renderer.render(stack.last(), new Recorder(type == RenderTypes.lines() ? LINES : MESH));
            }
        };
        LevelRenderContext context = new LevelRenderContext() {
            @Override
            public LevelRenderState levelState() {
                return levelState;
            }

            @Override
            public PoseStack poseStack() {
                return poseStack;
            }

            @Override
            public SubmitNodeCollector submitNodeCollector() {
                return collector;
            }
        };
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(context);
        LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.invoker().afterTranslucentTerrain(context);
    }

    /** Draws frames and ticks (builds land on the client thread) until {@code done}, for at most 10 s. */
    private static void frameUntil(BooleanSupplier done) {
        for (int i = 0; i < 200; i++) {
            frame();
            if (done.getAsBoolean()) {
                return;
            }
            Launcher.tick(1);
        }
        assertTrue(done.getAsBoolean(), "timed out");
    }

    private static void tickUntil(BooleanSupplier done) {
        for (int tick = 0; tick < 200 && !done.getAsBoolean(); tick++) {
            Launcher.tick(1);
        }
        assertTrue(done.getAsBoolean(), "timed out");
    }

    /** Keeps each vertex position, moved by the pose it was written with. */
    private record Recorder(List<Vector3f> positions) implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
            positions.add(pose.transformPosition(x, y, z, new Vector3f()));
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
