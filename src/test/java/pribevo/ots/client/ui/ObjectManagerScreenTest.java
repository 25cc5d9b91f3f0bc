/*
 * Drives the Object Manager on the host launcher the way a player does: key presses, clicks and
 * typed text go through Launcher.run or ScreenDriver. Each test then reads back both the scene
 * object's state and the text ScreenDriver prints for the open screen. Each test imports the
 * two-primitive test model under its own file name, so on one shared host and scene it can find
 * its object by that name. Regeneration finishes over later ticks, so any step that starts one is
 * followed by helpers that tick until the object has valid blocks and is not busy.
 */
package pribevo.ots.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import host.Launcher;
import host.ScreenDriver;

import pribevo.ots.TestModels;
import pribevo.ots.client.io.ImportFolder;
import pribevo.ots.client.io.PalettesFolder;
import pribevo.ots.client.scene.ObjectSpawner;
import pribevo.ots.client.scene.OtsClientState;
import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.core.block.BlockMesh;
import pribevo.ots.core.voxel.modifiers.HsvModifier;
import pribevo.ots.core.voxel.modifiers.RemapModifier;
import pribevo.ots.core.voxel.modifiers.VoxelModifierInstance;
import pribevo.ots.net.PasteMode;

import net.minecraft.client.Minecraft;

import org.joml.Quaternionf;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Object Manager as a player drives it on the stand-in host: P, clicks, typing and Esc through the
 * open screen, started through the mod's entrypoints.
 */
class ObjectManagerScreenTest {

    @BeforeAll
    static void startHost() throws IOException {
        // Started once for the class, so every test here shares this host, its scene and its
        // folders.
        Launcher.start(Files.createTempDirectory("ots-ui-test"));
    }

    @Test
    void pOpensTheManagerWhichImportsAModelAndBuildsItsPanels() throws IOException {
        Files.createDirectories(ImportFolder.directory());
        Files.write(ImportFolder.directory().resolve("kettle.glb"), TestModels.glbTwoPrimitives());
        // With no screen open, the key press must open the manager itself, and the next assertion
        // checks the screen it opened.
        Minecraft.getInstance().gui.setScreen(null);
        Launcher.run("key object_manager_screen");
        assertInstanceOf(ObjectManagerScreen.class, screen());

        Launcher.run("click Import a model");
        Launcher.run("click kettle.glb");
        Launcher.run("click Import");
        SceneObject object = awaitSelected("kettle");

        String shown = shown();
        // The top box, the settings viewport and the world band each lie on a background.
        assertEquals(3, count(shown, "PanelBackground"));
        // Position, rotation and scale: three axis boxes each, showing the object's values.
        assertEquals(9, count(shown, "NumberSpinBox"));
        // Locale.ROOT keeps a dot decimal in the expected text; with a y of 64, for example, the
        // line looked for is NumberSpinBox "" = "64.00".
        assertTrue(shown.contains(String.format(Locale.ROOT, "NumberSpinBox \"\" = \"%.2f\"", object.position().y)), shown);
        assertTrue(shown.contains("blocks into World"), shown);

        Launcher.run("key escape");
        assertNull(screen());
    }

    @Test
    void typingARotationRegeneratesTheObject() throws IOException {
        // Kept so the finally block restores the default and the other tests run in their usual
        // locale.
        Locale locale = Locale.getDefault();
        // In a comma-decimal locale too, every box shows text that parses back as its number.
        Locale.setDefault(Locale.GERMANY);
        try {
            SceneObject object = openOn("teapot");
            for (String line : shown().lines().filter(each -> each.contains("NumberSpinBox")).toList()) {
                // A line such as [12] NumberSpinBox "" = "0.00" splits on quotes into the prefix,
                // "", " = " and "0.00", so index 3 is the box text; a comma decimal such as "0,00"
                // would throw here and fail the test.
                Double.parseDouble(line.split("\"")[3]);
            }
            // Kept to show below that the new rotation lays out a new voxel grid instead of
            // keeping this one.
            var voxels = object.voxels();

            // The first rotation box (X): clear its "0.00" and type a new angle.
            Launcher.run("click " + indexOf("NumberSpinBox", 3));
            // Index 3 skips the three position boxes; the four backspaces match the four
            // characters of "0.00".
            for (int i = 0; i < 4; i++) {
                Launcher.run("key backspace");
            }
            // One digit at a time, with the regeneration and the panel rebuild it brings in between:
            // the box keeps its focus.
            Launcher.run("type 9");
            awaitBlocks(object);
            // If the rebuild after "9" took the focus away, this "0" would not reach the box and
            // the angle would stay at 9 degrees, failing the check below.
            Launcher.run("type 0");
            awaitBlocks(object);

            // Compared within 1e-5, since the typed degrees become radians and then a float
            // quaternion.
            assertTrue(object.rotation().equals(new Quaternionf().rotationX((float) Math.toRadians(90)), 1e-5F));
            assertNotSame(voxels, object.voxels());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    void aModifierRowKeepsEachFieldItsOtherControlsSet() throws IOException {
        SceneObject object = openOn("cup");
        // The new modifier list has no rows on screen until the right panel is rebuilt, so the
        // clicks below would find nothing without the refresh.
        object.setVoxelModifiers(List.of(
                new VoxelModifierInstance(new HsvModifier(0, 100, 100), true),
                new VoxelModifierInstance(new RemapModifier(List.of(new RemapModifier.RemapEntry(0xFFFFFF, 0, 32f)), false), true)));
        ((ObjectManagerScreen) screen()).refreshRightPanel();

        // Within one tick, so no rebuild comes between: two sliders of one row...
        assertTrue(ScreenDriver.click("Hue@0.75") & ScreenDriver.click("Saturation@0.25"));
        // Hue and saturation both moved while value kept its 100, so the saturation click did not
        // undo the hue the first click set.
        assertEquals(new HsvModifier(90, 50, 100), object.voxelModifiers().get(0).modifier());
        // ...and a typed remap source, then the radius slider and the Stacked toggle of its row.
        assertTrue(ScreenDriver.click("Source"));
        for (int i = 0; i < 6; i++) {
            // 259 is GLFW's backspace key; six presses are enough to clear a six-digit hex colour.
            ScreenDriver.key(259);
        }
        // The single & runs every step before the result is checked, all within the same tick.
        assertTrue(ScreenDriver.type("FF0000") & ScreenDriver.click("Radius:@0") & ScreenDriver.click("Stacked"));
        RemapModifier remap = (RemapModifier) object.voxelModifiers().get(1).modifier();
        // The typed source, the radius the slider set at its zero end and the Stacked toggle all
        // hold in one entry.
        assertEquals(new RemapModifier(List.of(new RemapModifier.RemapEntry(0xFF0000, 0, 0f)), true), remap);
        awaitBlocks(object);
    }

    @Test
    void aSavedPaletteLoadsBackOntoTheObject() throws IOException {
        SceneObject object = openOn("bowl");
        // Copied before the palette changes, so it keeps the list as it stood at import.
        List<String> palette = List.copyOf(object.blockifySettings().paletteBlockNames());

        Launcher.run("click Edit…");
        assertInstanceOf(BlockPaletteScreen.class, screen());
        Launcher.run("click Save…");
        // The saved palette takes the object's name, which the exists check and the Load… list
        // both use.
        Launcher.run("click Save");
        assertTrue(PalettesFolder.exists("bowl"));
        Launcher.run("click Cancel");

        // The palette drifts from the saved one, then Load… / Replace / Done brings it back.
        Launcher.run("/ots disable " + palette.get(0));
        awaitBlocks(object);
        // Exactly one block fewer shows that the disable command reached this object's palette.
        assertEquals(palette.size() - 1, object.blockifySettings().paletteBlockNames().size());
        Launcher.run("click Edit…");
        Launcher.run("click Load…");
        // The load list also offers a built-in preset besides the saved palette.
        assertTrue(shown().contains("Survival Friendly"));
        Launcher.run("click bowl");
        Launcher.run("click Replace");
        Launcher.run("click Done");
        awaitBlocks(object);
        // The editor lists the blocks in its own order; the set is the saved one.
        assertEquals(Set.copyOf(palette), Set.copyOf(object.blockifySettings().paletteBlockNames()));
    }

    @Test
    void thePasteModeShowsInTheWorldBandAtOnce() throws IOException {
        SceneObject object = openOn("jug");
        Launcher.run("click Replace All");
        assertEquals(PasteMode.KEEP_SOLID, object.pasteMode());
        // Read straight after the click, with no tick or wait in between, so the band's text has
        // to change at once.
        assertTrue(shown().contains("Keep Solid, leaves existing terrain intact"), shown());
    }

    @Test
    void aHigherTextureSmoothnessFiltersNoisyBlocksOfTheBundledAtlas() throws IOException {
        SceneObject object = openOn("vase");
        // Block names taken at the default smoothness, to compare with those after filtering.
        Set<String> blocks = blockNames(object);
        assertTrue(shown().contains("\"0.020 · "), shown());

        // The @1 form clicks the slider at its far end, which the text below shows as 3.00.
        Launcher.run("click filtered@1");
        awaitBlocks(object);
        String slider = shown().lines().filter(line -> line.contains("3.00 · ")).findFirst().orElseThrow();
        // The regex keeps the count before "filtered"; a line reading 3.00 · 12 filtered gives 12,
        // which must be above zero.
        assertTrue(Integer.parseInt(slider.replaceAll(".*3\\.00 · (\\d+) filtered.*", "$1")) > 0, slider);
        assertNotEquals(blocks, blockNames(object));
    }

    @Test
    void thePasteButtonIsOffWhileThePasteRuns() throws IOException {
        SceneObject object = openOn("pot");
        Launcher.run("click Paste");
        // Checked before any further tick, while the paste still runs.
        assertTrue(object.isBusy());
        assertTrue(shown().lines().anyMatch(line -> line.contains("blocks into World\"") && line.endsWith("(inactive)")), shown());
        // Waits for the paste to end and the blocks to be valid again.
        awaitBlocks(object);
    }

    @Test
    void theAiModeDeselectsTheObjectInTheListToo() throws IOException {
        openOn("mug");
        Launcher.run("click Generate with AI");
        // The AI mode clears the scene selection, and the printed list must show no selected row
        // either.
        assertTrue(OtsClientState.selected().isEmpty());
        assertFalse(shown().contains("ObjectListWidget \"\" selected"), shown());
        Launcher.run("key escape");
    }

    /** Imports {@code name} and opens the manager on it. */
    private static SceneObject openOn(String name) throws IOException {
        Files.createDirectories(ImportFolder.directory());
        Files.write(ImportFolder.directory().resolve(name + ".glb"), TestModels.glbTwoPrimitives());
        // The import is queued and finishes over later ticks, so awaitSelected polls for the
        // result.
        ObjectSpawner.importFile(Minecraft.getInstance(), name + ".glb");
        SceneObject object = awaitSelected(name);
        ObjectManagerScreenController.open();
        // One tick after opening, before any test reads or clicks the screen.
        Launcher.tick(1);
        return object;
    }

    private static SceneObject awaitSelected(String name) {
        // Only an object with this name counts, so an object selected by an earlier test does not
        // end the wait.
        await(() -> OtsClientState.selected().filter(each -> each.name().equals(name)).isPresent());
        SceneObject object = OtsClientState.selected().orElseThrow();
        awaitBlocks(object);
        return object;
    }

    private static void awaitBlocks(SceneObject object) {
        await(() -> object.hasValidBlocks() && !object.isBusy());
    }

    private static void await(BooleanSupplier done) {
        // At most 400 ticks; the assertion after the loop fails the test if the condition never
        // held.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Launcher.tick(1);
        }
        assertTrue(done.getAsBoolean());
    }

    private static net.minecraft.client.gui.screens.Screen screen() {
        // Null when no screen is open, as the Escape checks expect.
        return Minecraft.getInstance().gui.screen();
    }

    /** What the screen driver prints for the open screen. */
    private static String shown() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Auto-flushing print stream, so all printed text is in the buffer before it is decoded.
        ScreenDriver.print(new PrintStream(out, true, StandardCharsets.UTF_8));
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The printed index of the {@code nth} (0-based) widget of {@code kind}. */
    private static int indexOf(String kind, int nth) {
        List<Integer> found = new ArrayList<>();
        for (String line : shown().lines().toList()) {
            // Matches indented lines such as "  [7] NumberSpinBox ...", from which the number in
            // brackets is taken.
            if (line.matches("\\s+\\[\\d+] " + kind + " .*")) {
                found.add(Integer.parseInt(line.substring(line.indexOf('[') + 1, line.indexOf(']'))));
            }
        }
        // Throws when fewer than nth + 1 widgets of that kind are printed.
        return found.get(nth);
    }

    private static Set<String> blockNames(SceneObject object) {
        BlockMesh blocks = object.blocks();
        // Each packed block value gives its block id, which the atlas turns into a name;
        // orElseThrow fails on an id with no name.
        return blocks.blocks().values().longStream()
                .mapToObj(packed -> blocks.atlas().getBlockName(BlockMesh.getBlockId(packed)).orElseThrow())
                .collect(Collectors.toSet());
    }

    private static int count(String text, String word) {
        // The word-boundary pattern skips longer words that contain the word, and the -1 limit
        // keeps trailing empty parts, so "a X b X" splits into three parts and counts 2.
        return text.split("\\b" + word + "\\b", -1).length - 1;
    }
}
