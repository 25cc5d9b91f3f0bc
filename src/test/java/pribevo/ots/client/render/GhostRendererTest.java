package pribevo.ots.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.FrameDriver;
import host.Launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pribevo.ots.client.scene.OtsClientState;
import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.client.scene.ViewMode;
import pribevo.ots.core.mesh.ColouredPrimitive;
import pribevo.ots.core.mesh.OtsMesh;

/** Ghost frames, as the launcher draws them after each tick through the mod's level render hooks. */
public class GhostRendererTest {

    /**
     * Each test class starts the host in its own temporary directory, so files it writes never
     * reach another run.
     */
    @BeforeAll
    static void startHost() throws IOException {
        Launcher.start(Files.createTempDirectory("ots-ghost"));
    }

    /** Objects other tests left in the shared scene would draw too. */
    @BeforeEach
    void clearScene() {
        // This runs before each test, so a test also starts clean after another one failed midway.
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
        tickUntil(() -> !drawn("entity_translucent").isEmpty());
        // 12 triangles × 4 vertices per quad = 48 positions.
        assertEquals(48, drawn("entity_translucent").size());
        // cube(2) placed at (4, 70, 4) spans (4, 70, 4) to (6, 72, 6).
        assertOutline(4, 70, 4, 6, 72, 6);
        // Voxels: the full 3x3x3 grid, drawn half a block back so cells centre on the samples.
        object.setViewMode(ViewMode.VOXELS);
        // The old outline stays until the voxel ghost lands, so waiting on the mesh alone could
        // read the previous box. 3.5 is 4 − 0.5.
        tickUntil(() -> drawn("entity_translucent").isEmpty() && outlineMin().x == 3.5);
        // Samples at 4, 5 and 6 give cells from 3.5 to 6.5 on each axis.
        assertOutline(3.5, 69.5, 3.5, 6.5, 72.5, 6.5);
        // Blocks, opaque or translucent: the same grid on whole blocks.
        object.setViewMode(ViewMode.BLOCKS);
        object.setTranslucentBlocks(true);
        // The voxel outline starts at 3.5, so a minimum of 4.0 shows the block ghost has replaced
        // it.
        tickUntil(() -> outlineMin().x == 4.0);
        // Whole blocks 4 to 6 reach out to 7.
        assertOutline(4, 70, 4, 7, 73, 7);

        // Unselected, no outline; hidden, nothing at all.
        OtsClientState.deselect();
        Launcher.tick(1);
        // Deselected, not even the origin box is drawn.
        assertTrue(drawn("lines").isEmpty());
        object.setVisible(false);
        // Going back to MESH while hidden checks that a visible mode still draws nothing.
        object.setViewMode(ViewMode.MESH);
        Launcher.tick(1);
        // No render type at all has positions in this frame.
        assertTrue(FrameDriver.drawn().isEmpty());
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
        // Ten ticks give the failing build time to run. Nothing is asserted about the failure
        // itself.
        Launcher.tick(10);

        // A new source must rebuild the ghost after the failure.
        object.attachMesh(cube(2), "cube.glb");
        tickUntil(() -> !drawn("entity_translucent").isEmpty());
        assertEquals(48, drawn("entity_translucent").size());
        OtsClientState.removeObject(object.id());
    }

    /** An axis-aligned cube from the origin to (size, size, size), twelve solid red triangles. */
    public static OtsMesh cube(float size) {
        // Eight corners, three floats each.
        float[] p = new float[24];
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i pick x, y and z. For example i = 6 (binary 110) gives (0, size,
            // size).
            p[i * 3] = (i & 1) * size;
            p[i * 3 + 1] = (i >> 1 & 1) * size;
            p[i * 3 + 2] = (i >> 2 & 1) * size;
        }
        // Six faces of two triangles each, indexing the eight corners above.
        int[] indices = {
            0, 2, 3, 0, 3, 1, 4, 5, 7, 4, 7, 6, 0, 1, 5, 0, 5, 4,
            2, 6, 7, 2, 7, 3, 0, 4, 6, 0, 6, 2, 1, 3, 7, 1, 7, 5,
        };
        OtsMesh mesh = new OtsMesh();
        mesh.addColouredPrimitive(new ColouredPrimitive(p, indices, new float[24], true, 0xFF0000));
        return mesh;
    }

    /** The selection box is the first of the two outlined boxes (the second marks the origin). */
    private static void assertOutline(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        List<Vector3d> lines = drawn("lines");
        // Two boxes × 12 edges × 2 endpoints = 48.
        assertEquals(48, lines.size());
        assertEquals(new Vector3d(minX, minY, minZ), outlineMin());
        // The minimum is taken over the selection box's 24 points only, as in outlineMin.
        Vector3d max = new Vector3d(Double.NEGATIVE_INFINITY);
        lines.subList(0, 24).forEach(max::max);
        assertEquals(new Vector3d(maxX, maxY, maxZ), max);
    }

    private static Vector3d outlineMin() {
        List<Vector3d> lines = drawn("lines");
        Vector3d min = new Vector3d(Double.POSITIVE_INFINITY);
        // Before any outline is drawn there are fewer than 24 points. The minimum then stays at
        // +infinity, so the waits above keep ticking instead of throwing.
        lines.subList(0, Math.min(24, lines.size())).forEach(min::min);
        return min;
    }

    /** The world positions the last frame drew with the render types named {@code type...}. */
    private static List<Vector3d> drawn(String type) {
        // Names are matched by prefix, so every variant of a render type counts.
        return FrameDriver.drawn().entrySet().stream().filter(each -> each.getKey().startsWith(type))
                .flatMap(each -> each.getValue().stream()).toList();
    }

    /** Ticks, each ending with a frame (builds land on the client thread), until {@code done}, for at most 10 s. */
    private static void tickUntil(BooleanSupplier done) {
        // 200 ticks at 20 ticks a second make the 10 s limit.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Launcher.tick(1);
        }
        // The check runs once more after the loop, so running out of ticks fails the test.
        assertTrue(done.getAsBoolean(), "timed out");
    }
}
