package pribevo.ots.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pribevo.ots.client.gizmo.GizmoController;
import pribevo.ots.client.gizmo.GizmoEditScreen;
import pribevo.ots.client.mask.MaskController;
import pribevo.ots.client.mask.MaskDrawScreen;
import pribevo.ots.client.render.GhostRendererTest;
import pribevo.ots.client.scene.OtsClientState;
import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.core.mask.MaskOp;
import pribevo.ots.core.mask.SourceMask;

import net.minecraft.client.Minecraft;

/**
 * The mask lasso and the gizmo, driven by the host's mouse lines (GUI coordinates of the 480x270 screen) over the
 * frames the launcher draws from the player's eye at 0.5 65.62 0.5, looking south and 30 degrees down.
 */
class MouseToolsTest {

    @BeforeAll
    static void startHost() throws IOException {
        Launcher.start(Files.createTempDirectory("ots-mouse"));
    }

    @AfterEach
    void clearScene() {
        // Resetting after each test keeps one test's objects and selection out of the next.
        OtsClientState.reset();
    }

    @Test
    void dragsAddAndSubtractMasksAndBackspaceUndoesTheLast() {
        SceneObject object = cube();
        int whole = blocks(object);
        Launcher.run("key mask_mode");
        assertInstanceOf(MaskDrawScreen.class, Minecraft.getInstance().gui.screen());

        // The cube shows at about x 198..292, y 88..210, its +x half on the left: the lasso keeps that half.
        Launcher.run("drag 150 60 245 60 245 230 150 230");
        // Waiting for a changed count, not just an idle object, makes sure the mask has been
        // applied before the counts are compared.
        int kept = awaitNewCount(object, whole);
        assertTrue(kept < whole);
        // A right-drag over the top carves it away.
        Launcher.run("drag right 150 60 300 60 300 130 150 130");
        int carved = awaitNewCount(object, kept);
        assertTrue(carved < kept);
        assertEquals(List.of(MaskOp.ADD, MaskOp.SUBTRACT), object.masks().stream().map(SourceMask::op).toList());

        Launcher.run("key backspace");
        // Backspace drops the subtract mask, so the count returns to the add-only result exactly.
        assertEquals(kept, awaitNewCount(object, carved));
        Launcher.run("key escape");
        assertNull(Minecraft.getInstance().gui.screen());
        assertFalse(MaskController.isActive());
    }

    @Test
    void dragsOnTheHandlesMoveRotateAndScale() {
        SceneObject object = cube();
        int before = blocks(object);
        Launcher.run("key edit_mode");
        assertInstanceOf(GizmoEditScreen.class, Minecraft.getInstance().gui.screen());

        // T: the x arrow runs left from the corner at 291,203 (+x is on the left, looking south), a block is about
        // 20 pixels there; 39 pixels along it move the object about 2 blocks, snapped to whole blocks.
        Launcher.run("drag 279 203 260 203 240 203");
        // Only x changes: -2 + 2 = 0, snapped to a whole block.
        assertEquals(new Vector3d(0, 58, 7), object.position());
        // Each step waits for the object to settle before the next mode starts.
        await(() -> !object.isBusy());

        // R: along the near half of the y ring, from -45 to -135 degrees: a quarter turn about y.
        Launcher.run("key mode_rotate");
        Launcher.run("drag 235.6 215.8 251.2 221.4 266.2 215.8");
        assertEquals(90, Math.toDegrees(object.rotation().angle()), 2);
        // A quarter turn about y is a quaternion with y = sin(45°) = sqrt(0.5). The sign depends
        // on the turn's direction, so only its size is checked.
        assertEquals(Math.sqrt(0.5), Math.abs(object.rotation().y), 0.02);
        await(() -> !object.isBusy());

        // S: the centre handle dragged 60 pixels up scales by e^(60 * 0.006).
        Launcher.run("key mode_scale");
        Launcher.run("drag 250.2 203.4 250.2 173.4 250.2 143.4");
        // e^0.36 is about 1.43.
        assertEquals(Math.exp(0.36), object.scale().x, 0.01);
        // The enlarged object covers more blocks than the unscaled one did.
        assertTrue(awaitNewCount(object, before) > before);

        Launcher.run("key escape");
        assertNull(Minecraft.getInstance().gui.screen());
        assertFalse(GizmoController.isActive());
    }

    /** A selected 4-block cube ahead along the player's view, its corner (the gizmo's anchor) at -2 58 7. */
    private static SceneObject cube() {
        SceneObject object = new SceneObject(OtsClientState.nextId(), "cube", null, new Vector3d(-2, 58, 7));
        object.attachMesh(GhostRendererTest.cube(4), "cube.glb");
        OtsClientState.addObject(object);
        OtsClientState.select(object.id());
        await(() -> object.hasValidBlocks() && !object.isBusy());
        return object;
    }

    /** The block count once the object's blocks are rebuilt to a count other than {@code previous}. */
    private static int awaitNewCount(SceneObject object, int previous) {
        await(() -> object.hasValidBlocks() && !object.isBusy() && blocks(object) != previous);
        return blocks(object);
    }

    private static int blocks(SceneObject object) {
        return object.blocks().blocks().size();
    }

    private static void await(BooleanSupplier done) {
        // At most 400 ticks pass before the assert below fails with "timed out".
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Launcher.tick(1);
        }
        assertTrue(done.getAsBoolean(), "timed out");
    }
}
