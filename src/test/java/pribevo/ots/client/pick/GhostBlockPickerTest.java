package pribevo.ots.client.pick;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;
import host.MixinLoader;

import java.io.IOException;
import java.nio.file.Files;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import pribevo.ots.client.config.OtsClientConfig;
import pribevo.ots.client.render.GhostRendererTest;
import pribevo.ots.client.scene.OtsClientState;
import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.client.scene.SliceMode;
import pribevo.ots.client.scene.SliceSettings;
import pribevo.ots.client.scene.ViewMode;
import pribevo.ots.core.common.VoxelKey;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/** The ghost block under a ray, for an object the mod voxelised and blockified itself. */
class GhostBlockPickerTest {

    @Test
    void rayFindsTheNearestShownGhostBlock() throws IOException {
        // The cells 0..2 lie at world x and z 4..7 and y 70..73. The ray at x and z 5.5 runs
        // through column 1.
        SceneObject object = blockifiedCube(new Vector3d(4, 70, 4));

        // Straight down through the middle column: the top cell (1, 2, 1), entered through its top.
        Vec3 from = new Vec3(5.5, 80, 5.5);
        Vec3 down = new Vec3(0, -1, 0);
        GhostBlockHit hit = GhostBlockPicker.pick(from, down, 20).orElseThrow();
        assertEquals(VoxelKey.pack(1, 2, 1), hit.gridKey());
        assertEquals(Direction.UP, hit.face());
        // The top cell's top face is at y 73, which is 7 below the start at y 80.
        assertEquals(7.0, hit.distance(), 1e-9);

        // Showing layers 0..1 only, the ray passes the hollow middle down to the bottom cell.
        object.setSliceSettings(new SliceSettings(SliceMode.LAYER_AND_BELOW, 1));
        // With layer 2 hidden, the middle cell (1, 1, 1) is empty, so the ray reaches the bottom
        // cell, whose top is at y 71.
        hit = GhostBlockPicker.pick(from, down, 20).orElseThrow();
        assertEquals(VoxelKey.pack(1, 0, 1), hit.gridKey());
        // Out of reach, or shown as voxels, nothing is hit.
        assertTrue(GhostBlockPicker.pick(from, down, 5).isEmpty());
        object.setViewMode(ViewMode.VOXELS);
        assertTrue(GhostBlockPicker.pick(from, down, 20).isEmpty());
        // The object is removed so it can't be hit in other tests.
        OtsClientState.removeObject(object.id());
    }

    @Test
    void rightClickAndPickBlockTakeTheAimedGhostBlock() throws Throwable {
        // In the launcher's class loader the mod's mixins are applied to the host's Minecraft.
        MixinLoader.launch(RightClick.class.getName(), new String[0]);
    }

    /** Right-click and pick-block as the launcher's use and pickblock lines give them, with easy place on. */
    public static final class RightClick {
        public static void main(String[] args) throws IOException {
            // The player's view (from 0.5 65.62 0.5, south and down) enters the cube's cell (0, 0, 0)
            // at world 0 64 2 before it reaches the grass.
            SceneObject object = blockifiedCube(new Vector3d(0, 64, 2));
            // One tick updates the current target for the new object.
            Launcher.tick(1);
            String ghostBlock = object.blocks().atlas().getBlockName(GhostBlockTarget.current().orElseThrow().blockId())
                    .orElseThrow();
            OtsClientConfig.setEasyPlace(true);
            Launcher.run("use");
            Minecraft minecraft = Minecraft.getInstance();
            // Cell (0, 0, 0) plus the position (0, 64, 2) gives world 0 64 2.
            Block placed = minecraft.level.getBlockState(new BlockPos(0, 64, 2)).getBlock();
            assertEquals(ghostBlock, BuiltInRegistries.BLOCK.getKey(placed).toString());
            // Pick-block put the same block in hand.
            Inventory inventory = minecraft.player.getInventory();
            assertEquals(placed, inventory.getSelectedItem().getItem());

            // One block higher the view enters cell (0, 1, 0) instead; its pick fills the emptied hand.
            minecraft.player.moveTo(new Vec3(0.5, 65, 0.5), 0, 30);
            // The hand is emptied so that only the pick can fill it.
            inventory.setItem(inventory.getSelectedSlot(), ItemStack.EMPTY);
            Launcher.tick(1);
            assertEquals(VoxelKey.pack(0, 1, 0), GhostBlockTarget.current().orElseThrow().gridKey());
            Launcher.run("pickblock");
            assertEquals(placed, inventory.getSelectedItem().getItem());
        }
    }

    /** Adds a cube object at {@code position} and runs the mod until its blocks are made. */
    private static SceneObject blockifiedCube(Vector3d position) throws IOException {
        Launcher.start(Files.createTempDirectory("ots-pick"));
        // Objects other tests left in the shared scene could be hit first.
        OtsClientState.reset();
        // A 2x2x2 cube surface voxelises to a hollow 3x3x3 shell of cells 0..2.
        SceneObject object = new SceneObject(OtsClientState.nextId(), "cube", null, position);
        object.attachMesh(GhostRendererTest.cube(2), "cube.glb");
        OtsClientState.addObject(object);
        for (int tick = 0; tick < 200 && !object.hasValidBlocks(); tick++) {
            Launcher.tick(1);
        }
        assertTrue(object.hasValidBlocks(), "blocks were not generated");
        // The picker only hits objects shown as blocks; voxel view misses, as the first test
        // shows.
        object.setViewMode(ViewMode.BLOCKS);
        return object;
    }
}
