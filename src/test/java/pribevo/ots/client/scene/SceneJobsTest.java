package pribevo.ots.client.scene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import host.Launcher;

import pribevo.ots.TestModels;
import pribevo.ots.client.io.ImportFolder;
import pribevo.ots.client.io.ObjectThumbnails;
import pribevo.ots.client.io.ObjectsFolder;
import pribevo.ots.client.scene.persist.ObjectLibrary;
import pribevo.ots.core.block.BlockMesh;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;

import org.joml.Vector3d;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The scene's jobs as a player reaches them, on the stand-in host started through the mod's
 * entrypoints. The test thread is the client thread: the host runs its queued tasks on each tick.
 */
class SceneJobsTest {

    @BeforeAll
    static void startHost() throws IOException {
        Launcher.start(Files.createTempDirectory("ots-scene-test"));
        // One tick in the world gives the crosshair its target.
        Launcher.tick(1);
    }

    /** Other tests share the host, so none of these objects is left in their scene. */
    @AfterEach
    void clearScene() {
        // This runs even after a failed test, so its objects never reach the next one.
        OtsClientState.reset();
    }

    @Test
    void importedModelGetsBlocksAndEachChangeRegeneratesFromItsStage() throws IOException {
        SceneObject object = importModel("crate");
        // The player looks down at the floor block (0, 63, 3), so the object stands on it.
        assertEquals(new Vector3d(0, 64, 3), object.position());
        assertEquals("crate.glb", object.sourcePath());
        assertFalse(object.voxels().voxels().isEmpty());
        // The "All" preset lists the palette it resolved to, which the palette commands read.
        List<String> palette = object.blockifySettings().paletteBlockNames();
        assertTrue(palette.size() > 1);

        // A palette change redoes only the blocks.
        var voxels = object.voxels();
        // The block is taken from what the object uses now, so disabling it must change the
        // result.
        String used = blockNames(object.blocks()).iterator().next();
        Launcher.run("/ots disable " + used);
        awaitBlocks(object);
        // The same instance shows the voxel grid was not rebuilt.
        assertSame(voxels, object.voxels());
        assertFalse(object.blockifySettings().paletteBlockNames().contains(used));
        assertFalse(blockNames(object.blocks()).contains(used));

        // A move leaves the voxel grid alone; a rescale lays it out anew.
        object.position().add(2, 0, 0);
        SceneObjectPipeline.requestMeshRegen(object);
        // Right after the request the blocks still count as valid, so a move does not throw them
        // away.
        assertTrue(object.hasValidBlocks());
        int before = object.voxels().voxels().size();
        object.setUniformScale(object.scale().x / 2);
        SceneObjectPipeline.requestMeshRegen(object);
        // A rescale invalidates the voxels at once, before any tick.
        assertFalse(object.hasValidVoxels());
        awaitBlocks(object);
        // At half the scale there are fewer voxels.
        assertTrue(object.voxels().voxels().size() < before);

        // The origin moves to the named block while the model stays put.
        Vector3f corner = object.sourceRenderMatrix().transformPosition(new Vector3f(4, 4, 2));
        Launcher.run("/ots set origin 5 70 3");
        assertEquals(new Vector3d(5, 70, 3), object.position());
        assertTrue(corner.distance(object.sourceRenderMatrix().transformPosition(new Vector3f(4, 4, 2))) < 1e-3F);
        awaitBlocks(object);
    }

    @Test
    void duplicateAndLibraryRoundTripKeepTheSettings() throws IOException {
        SceneObject object = importModel("lamp");
        // Both settings differ from the defaults, so the copy and the loaded object have to carry
        // them over.
        object.setUniformScale(3);
        object.setMinBlockCountEnabled(true);
        SceneObjectPipeline.requestMeshRegen(object);
        awaitBlocks(object);

        SceneObjectDuplicator.duplicate(object);
        SceneObject copy = OtsClientState.selected().orElseThrow();
        assertNotEquals(object.id(), copy.id());
        assertEquals("lamp (Copy)", copy.name());
        // The copy shares the mesh instance rather than holding its own.
        assertSame(object.mesh(), copy.mesh());
        awaitBlocks(copy);
        assertEquals(object.blocks().blocks().size(), copy.blocks().blocks().size());

        String fileName = ObjectLibrary.save(object, false);
        assertTrue(Files.isRegularFile(ObjectsFolder.resolve(fileName)));
        assertTrue(Files.isRegularFile(ObjectThumbnails.pathFor(fileName)));
        // spawn returns true when the file is found and its object added. A missing file gives
        // false, as the last line checks.
        assertTrue(ObjectLibrary.spawn(Minecraft.getInstance(), fileName));
        SceneObject loaded = OtsClientState.selected().orElseThrow();
        assertNotSame(object, loaded);
        awaitBlocks(loaded);
        assertEquals(new Vector3f(3), loaded.scale());
        assertTrue(loaded.minBlockCountEnabled());
        assertEquals(object.blocks().blocks().size(), loaded.blocks().blocks().size());

        assertFalse(ObjectLibrary.spawn(Minecraft.getInstance(), "no such object.json"));
    }

    @Test
    void sceneIsSavedOnDisconnectAndRestoredOnRejoin() throws IOException {
        SceneObject object = importModel("statue");
        // The object is hidden first, so the restore must keep its visibility too.
        object.setVisible(false);
        int count = OtsClientState.objects().size();

        // Leaving the world saves the scene and clears it; the next tick in the world restores it.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, Minecraft.getInstance());
        assertTrue(OtsClientState.objects().isEmpty());
        Launcher.tick(1);
        assertEquals(count, OtsClientState.objects().size());
        // The restored object is found by name because it comes back with a new id.
        SceneObject restored = OtsClientState.objects().stream()
                .filter(each -> each.name().equals("statue")).findFirst().orElseThrow();
        assertNotEquals(object.id(), restored.id());
        assertFalse(restored.isVisible());
        assertEquals(object.position(), restored.position());
        awaitBlocks(restored);
        assertEquals(object.blocks().blocks().size(), restored.blocks().blocks().size());
    }

    /** Writes the test model into the models folder, imports it and waits for its blocks. */
    private static SceneObject importModel(String name) throws IOException {
        Files.createDirectories(ImportFolder.directory());
        // Every name gets the same two-primitive model.
        Files.write(ImportFolder.directory().resolve(name + ".glb"), TestModels.glbTwoPrimitives());
        ObjectSpawner.importFile(Minecraft.getInstance(), name + ".glb");
        // The import finishes on later ticks, so the test waits until the object with this name is
        // selected.
        await(() -> OtsClientState.selected().filter(object -> object.name().equals(name)).isPresent());
        SceneObject object = OtsClientState.selected().orElseThrow();
        awaitBlocks(object);
        return object;
    }

    private static void awaitBlocks(SceneObject object) {
        await(() -> object.hasValidBlocks() && !object.isBusy());
        assertFalse(object.blocks().blocks().isEmpty());
    }

    private static void await(BooleanSupplier done) {
        // The wait gives up after 400 ticks, and the assertion after it fails the test.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Launcher.tick(1);
        }
        assertTrue(done.getAsBoolean());
    }

    private static Set<String> blockNames(BlockMesh blocks) {
        // Each packed value holds a block id. orElseThrow fails the test on an id that has no name
        // in the atlas.
        return blocks.blocks().values().longStream()
                .mapToObj(packed -> blocks.atlas().getBlockName(BlockMesh.getBlockId(packed)).orElseThrow())
                .collect(Collectors.toSet());
    }
}
