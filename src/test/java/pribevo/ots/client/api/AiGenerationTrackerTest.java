/*
 * Drives the `/ots generate` command and the AI panel of the object manager screen end to end
 * through the Launcher, ticking the host until a generated object appears in OtsClientState or a
 * chat line arrives. Every test that generates calls logIn first, which starts a DeviceLinkSession
 * only when OtsAuthStore holds no token, so a token carries over between tests. The Backend is
 * looked up once for the configured API base URL and is later read for the last upload it
 * received. Scene objects are counted before each action and compared after it, and clearScene
 * resets the scene after every test.
 */
package pribevo.ots.client.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Backend;
import host.Launcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pribevo.ots.client.config.OtsClientConfig;
import pribevo.ots.client.io.ImagesFolder;
import pribevo.ots.client.io.ImportFolder;
import pribevo.ots.client.scene.ObjectSpawner;
import pribevo.ots.client.scene.OtsClientState;
import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.client.ui.ImagePickerGridWidget;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/** The `/ots generate` jobs run through the launcher against the backend stand-in. */
class AiGenerationTrackerTest {

    /**
     * Found once in startHost; only the image test reads it, for the upload it recorded.
     */
    private static Backend backend;

    @BeforeAll
    static void startHost() throws IOException {
        // The host starts in a fresh temporary directory.
        Launcher.start(Files.createTempDirectory("ots-ai"));
        // The host is shared by the test classes; its client reaches a stand-in, never the address the code names.
        backend = Backend.serving(OtsClientConfig.get().apiBaseUrlOrDefault());
        // A null here would otherwise show up only later, as a NullPointerException when the image
        // test calls lastUpload.
        assertNotNull(backend);
    }

    /** Other tests share the host, so none of the spawned objects is left in their scene. */
    @AfterEach
    void clearScene() {
        OtsClientState.reset();
    }

    @Test
    void textGenerationSpawnsTheModelAtTheCrosshair() {
        logIn();
        // The count taken before the command lets the wait below see the new object as any growth
        // of the list; the new object is then taken as the last one.
        int before = OtsClientState.objects().size();
        // The crosshair block is read before the command runs, so the assertion compares against
        // where the player was looking when generating.
        BlockPos crosshair = ObjectSpawner.crosshairBlock(Minecraft.getInstance());
        Launcher.run("/ots generate text v1 a red car");
        tickUntil(() -> OtsClientState.objects().size() > before);
        SceneObject spawned = OtsClientState.objects().getLast();
        assertEquals("a red car", spawned.name());
        assertNotNull(spawned.mesh());
        // The spawn position is the crosshair block's integer corner with no half-block centring,
        // e.g. block (3, 64, -2) gives (3.0, 64.0, -2.0).
        assertEquals(new Vector3d(crosshair.getX(), crosshair.getY(), crosshair.getZ()), spawned.position());
    }

    @Test
    void imageGenerationUploadsTheImageAndSpawnsTheSplats() throws IOException {
        logIn();
        // Bytes 0..255 in order, each value once, so any shift or truncation of the upload shows
        // in the byte-for-byte comparison.
        byte[] image = new byte[256];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        // The file name cube.png sets both the expected upload name and the spawned object's name,
        // which drops the extension.
        Path file = Files.write(Files.createTempDirectory("ots-image").resolve("cube.png"), image);
        int before = OtsClientState.objects().size();
        Launcher.run("/ots generate image v2 " + file);
        tickUntil(() -> OtsClientState.objects().size() > before);

        Backend.Upload upload = backend.lastUpload();
        assertEquals("cube.png", upload.fileName());
        assertEquals("image/png", upload.mimeType());
        assertArrayEquals(image, upload.content());
        // For model v2 the upload must carry exactly these two text parts and no others.
        assertEquals(Map.of("model", "triposplat", "outputs", "splat"), upload.textParts());
        SceneObject spawned = OtsClientState.objects().getLast();
        assertEquals("cube", spawned.name());
        assertNotNull(spawned.splats());
    }

    @Test
    void typingAPromptInTheAiPanelEnablesGenerate() {
        logIn();
        int before = OtsClientState.objects().size();
        // Opens the object manager screen through its key binding; the clicks that follow name
        // widgets by their text.
        Launcher.run("key object_manager_screen");
        Launcher.run("click Generate with AI");
        // The balance is polled while the AI panel shows.
        tickUntil(AiGenerationTracker::tokensLoaded);
        Launcher.run("click Text prompt");
        Launcher.run("click Prompt");
        Launcher.run("type a boat");
        // Generate was built disabled for the blank prompt; it is clickable once text is typed.
        Launcher.run("click Generate");
        tickUntil(() -> OtsClientState.objects().size() > before);
        assertEquals("a boat", OtsClientState.objects().getLast().name());
        // Escape closes the screen so later tests on the shared host start without it.
        Launcher.run("key escape");
    }

    @Test
    void aGenerationWhoseImportFailedIsImportedByHand() throws IOException {
        logIn();
        // A file where the copies of generated models go makes the import fail.
        Path generated = ImportFolder.directory().resolve("generated");
        // A generated directory left by an earlier run is removed, deepest paths first from the
        // reverse-sorted walk, since File.delete cannot remove a non-empty directory.
        if (Files.isDirectory(generated)) {
            try (Stream<Path> walk = Files.walk(generated)) {
                walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(ImportFolder.directory());
        Files.createFile(generated);
        Launcher.run("/ots generate text v1 a lost box");
        // Only the start of the chat line is matched, so the rest of the failure message may vary.
        tickUntil(() -> lastChat().startsWith("§cImporting 'a lost box' failed"));

        // Removing the blocking file lets the manual import write into the generated folder.
        Files.delete(generated);
        int before = OtsClientState.objects().size();
        // The job is found by its label, which is the text prompt; orElseThrow fails the test if
        // the tracker holds no such job.
        AiJobDto job = AiGenerationTracker.jobs().stream().filter(j -> j.label().equals("a lost box")).findFirst().orElseThrow();
        // BlockPos.ZERO places the manual import at the world origin, not at the crosshair as the
        // command does.
        AiGenerationTracker.importJob(job, BlockPos.ZERO);
        tickUntil(() -> OtsClientState.objects().size() > before);
        assertEquals("a lost box", OtsClientState.objects().getLast().name());
    }

    @Test
    void pickingAnImageKeepsTheGridFilteredBySearch() throws IOException {
        Files.createDirectories(ImagesFolder.directory());
        // Two one-byte files give the grid two entries; searching for cat should leave one.
        for (String name : List.of("cat.png", "dog.png")) {
            Files.write(ImagesFolder.directory().resolve(name), new byte[]{1});
        }
        Launcher.run("key object_manager_screen");
        Launcher.run("click Generate with AI");
        Launcher.run("click Image prompt");
        Launcher.run("click Search");
        Launcher.run("type cat");
        // The pick rebuilds the panel, and with it the grid.
        Launcher.run("click " + (imageGrid().getX() + 20) + " " + (imageGrid().getY() + 10));
        // imageGrid is called again here to get the rebuilt grid; each row's narration text is
        // expected to be its file name.
        assertEquals(List.of("cat.png"), imageGrid().children().stream().map(row -> row.getNarration().getString()).toList());
        Launcher.run("key escape");
    }

    @Test
    void generatingIsRefusedWhenLoggedOutOrForAnUnknownModel() {
        // Clearing the stored auth forces the logged-out refusal; logIn below restores a token for
        // the rest of this test and for later ones.
        OtsAuthStore.clear();
        Launcher.run("/ots generate text v1 a boat");
        // Checked right after run with no ticking, so the refusal must be posted synchronously.
        assertEquals("Error: Log in first, from the menu bar of the OTS screen.", lastChat());

        logIn();
        Launcher.run("/ots generate text v9 a boat");
        // v9 is not an available model, and the error lists the ones that are.
        assertEquals("Error: Unknown model 'v9'. Available: v1, v2.", lastChat());
    }

    /** Logs in through the device link, which the stand-in approves on its first poll. */
    private static void logIn() {
        // Skips the device link when a token remains from an earlier test, since the host and
        // OtsAuthStore are shared.
        if (OtsAuthStore.token().isEmpty()) {
            DeviceLinkSession.start();
            tickUntil(() -> OtsAuthStore.token().isPresent());
        }
    }

    private static String lastChat() {
        List<Component> messages = Minecraft.getInstance().player.messages();
        // getLast throws on an empty list, so this is only called once a message is expected.
        return messages.getLast().getString();
    }

    private static ImagePickerGridWidget imageGrid() {
        // Throws when the current screen has no ImagePickerGridWidget, which fails the test rather
        // than returning null.
        return Minecraft.getInstance().gui.screen().children().stream().filter(ImagePickerGridWidget.class::isInstance)
                .map(ImagePickerGridWidget.class::cast).findFirst().orElseThrow();
    }

    /** Ticks the host until `done`, for at most 30 s (a job succeeds on the second poll, 10 s apart). */
    private static void tickUntil(BooleanSupplier done) {
        // 600 one-tick steps, i.e. 30 s at 20 ticks a second; the condition is checked before each
        // tick, so one that already holds costs no ticks.
        for (int tick = 0; tick < 600 && !done.getAsBoolean(); tick++) {
            Launcher.tick(1);
        }
        // The final check lets a condition met on the last tick still pass.
        assertTrue(done.getAsBoolean(), "timed out");
    }
}
