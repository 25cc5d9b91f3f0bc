/*
 * Builds the interior settings rows for one scene object by stacking SettingItem rows from top to
 * bottom. Each call gets the running y and returns the y where the next row starts. Every control
 * builds a fresh InteriorSettings from the stored value through update, which stores it and
 * requests a voxel regeneration. Which rows appear depends on the settings read at build time: the
 * radius slider only when hole handling is not STRICT, and the fill rows only while Fill Interior
 * is on. The controls that change which rows show also call refreshPanel. A status line built from
 * the interior report closes the panel.
 */
package pribevo.ots.client.ui.panels;

import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.client.scene.SceneObjectPipeline;
import pribevo.ots.client.ui.RangedValueSlider;
import pribevo.ots.core.voxel.interior.HoleHandling;
import pribevo.ots.core.voxel.interior.InteriorFill;
import pribevo.ots.core.voxel.interior.InteriorSettings;
import pribevo.ots.core.voxel.interior.VoxelInteriorReport;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.network.chat.Component;

/** Shell and interior controls: hole handling, what fills enclosed space, and the analysis status line. */
public final class InteriorSettingsPanel {

    /**
     * Only static builders live here, so no instances are made.
     */
    private InteriorSettingsPanel() {
    }

    /** @return the y just below the last widget. */
    public static int build(Font font, SceneObject object, int x, int y, int width, int fieldHeight, int gap,
            Runnable refreshPanel, Consumer<AbstractWidget> register) {
        // busy and settings are read once here, so each widget shows the state at build time. A
        // later change in busy state shows only after the panel is rebuilt.
        boolean busy = object.isBusy();
        InteriorSettings settings = object.interiorSettings();

        // Each SettingItem.build call places the title, description and control, then returns the
        // y below that row, which the next row starts from.
        y = SettingItem.build(font, x, y, width, fieldHeight, gap,
                "Hole Handling",
                "How the interior is detected. Strict needs a perfectly closed surface. Tolerant sees past "
                        + "small gaps without changing the model. Patch holes fills those gaps in for real.",
                (wx, wy, ww) -> {
                    // Cycles through every HoleHandling value and shows only its label. A change
                    // calls refreshPanel because the Hole Radius row below exists only when the
                    // mode is not STRICT.
                    CycleButton<HoleHandling> button = CycleButton.builder(
                                    (HoleHandling value) -> Component.literal(value.label()), settings.holeHandling())
                            .withValues(HoleHandling.values()).displayOnlyValue()
                            .create(wx, wy, ww, fieldHeight, Component.empty(), (b, value) -> {
                                // Copies all seven fields from current, the settings stored when
                                // the button is clicked rather than the build-time snapshot, and
                                // replaces only the hole handling.
                                update(object, current -> new InteriorSettings(value, current.radius(),
                                        current.fillInterior(), current.fill(), current.fixedColour(),
                                        current.modifiersApplyToAllVoxels(), current.removeHiddenVoxels()));
                                refreshPanel.run();
                            });
                    // The button stays visible but inactive while the object is busy, so the
                    // settings cannot be edited then.
                    button.active = !busy;
                    register.accept(button);
                }, register);

        // There is no radius row in STRICT mode, and the stored radius is left as it was.
        if (settings.holeHandling() != HoleHandling.STRICT) {
            y = SettingItem.build(font, x, y, width, fieldHeight, gap,
                    "Hole Radius",
                    "The largest gap that still counts as closed, in voxels. Larger values also swallow "
                            + "genuinely narrow openings.",
                    (wx, wy, ww) -> {
                        // Spans 1.0 to 3.0 and shows the rounded value. Each change rounds to a
                        // whole number before storing, so 2.4 stores 2 and 2.5 stores 3. There is
                        // no refreshPanel call, so dragging does not rebuild the panel.
                        RangedValueSlider slider = new RangedValueSlider(wx, wy, ww, fieldHeight,
                                1.0, 3.0, settings.radius(),
                                value -> String.valueOf(Math.round(value)),
                                value -> update(object, current -> new InteriorSettings(current.holeHandling(),
                                        (int) Math.round(value), current.fillInterior(), current.fill(),
                                        current.fixedColour(), current.modifiersApplyToAllVoxels(),
                                        current.removeHiddenVoxels())));
                        slider.active = !busy;
                        register.accept(slider);
                    }, register);
        }

        // Fill Interior and Remove Hidden Voxels clear each other, and the rows beneath depend on
        // this flag.
        y = SettingItem.build(font, x, y, width, fieldHeight, gap,
                "Fill Interior",
                "Turns enclosed empty space into solid voxels. They are never visible, so this only changes "
                        + "how many blocks an apply places.",
                (wx, wy, ww) -> {
                    Checkbox checkbox = Checkbox.builder(Component.empty(), font).pos(wx, wy)
                            .selected(settings.fillInterior())
                            .onValueChange((b, value) -> {
                                // Turning fill on forces removeHiddenVoxels off through !value &&
                                // current.removeHiddenVoxels(), and turning it off leaves that
                                // flag unchanged. The Remove Hidden Voxels checkbox does the
                                // mirror image, so either toggle leaves at most one of the two on.
                                update(object, current -> new InteriorSettings(current.holeHandling(),
                                        current.radius(), value, current.fill(), current.fixedColour(),
                                        current.modifiersApplyToAllVoxels(), !value && current.removeHiddenVoxels()));
                                // The rebuild shows or hides the fill rows and updates the other
                                // checkbox, which may have just been cleared.
                                refreshPanel.run();
                            }).build();
                    checkbox.active = !busy;
                    register.accept(checkbox);
                }, register);

        // The colour and modifier rows exist only while filling is on, and their stored values are
        // kept while it is off.
        if (settings.fillInterior()) {
            y = buildFillRows(font, object, settings, x, y, width, fieldHeight, gap, busy, refreshPanel,
                    register);
        }

        y = SettingItem.build(font, x, y, width, fieldHeight, gap,
                "Remove Hidden Voxels",
                "Drops voxels whose six faces are all covered, the buried ones a shell picks up wherever the "
                        + "model is thinner than the voxel grid. Nothing visible changes. An apply just places far "
                        + "fewer blocks. Slicing the object afterwards reveals a hollow interior.",
                (wx, wy, ww) -> {
                    Checkbox checkbox = Checkbox.builder(Component.empty(), font).pos(wx, wy)
                            .selected(settings.removeHiddenVoxels())
                            .onValueChange((b, value) -> {
                                // Turning this on clears fillInterior, and turning it off leaves
                                // fillInterior as it was. The refresh then hides the fill rows if
                                // filling was switched off.
                                update(object, current -> new InteriorSettings(current.holeHandling(),
                                        current.radius(), !value && current.fillInterior(), current.fill(),
                                        current.fixedColour(), current.modifiersApplyToAllVoxels(), value));
                                refreshPanel.run();
                            }).build();
                    checkbox.active = !busy;
                    register.accept(checkbox);
                }, register);

        // The status line is always the last row, and its bottom y is what build returns.
        return buildStatusRow(font, object, x, y, width, gap, register);
    }

    /** Rows shown only while Fill Interior is on. */
    private static int buildFillRows(Font font, SceneObject object, InteriorSettings settings, int x, int y, int width,
            int fieldHeight, int gap, boolean busy, Runnable refreshPanel, Consumer<AbstractWidget> register) {
        y = SettingItem.build(font, x, y, width, fieldHeight, gap,
                "Fill Colour",
                "What the filled cells are coloured. Nearest surface copies the closest shell voxel, so each "
                        + "cavity of a multi-part model takes its own colours.",
                (wx, wy, ww) -> {
                    // Changing the fill mode calls refreshPanel because the Interior Colour row
                    // below is shown only for FIXED.
                    CycleButton<InteriorFill> button = CycleButton.builder(
                                    (InteriorFill value) -> Component.literal(value.label()), settings.fill())
                            .withValues(InteriorFill.values()).displayOnlyValue()
                            .create(wx, wy, ww, fieldHeight, Component.empty(), (b, value) -> {
                                update(object, current -> new InteriorSettings(current.holeHandling(),
                                        current.radius(), current.fillInterior(), value, current.fixedColour(),
                                        current.modifiersApplyToAllVoxels(), current.removeHiddenVoxels()));
                                refreshPanel.run();
                            });
                    button.active = !busy;
                    register.accept(button);
                }, register);

        // The hex field appears only for FIXED, and the stored fixedColour persists under the
        // other fill modes.
        if (settings.fill() == InteriorFill.FIXED) {
            y = SettingItem.build(font, x, y, width, fieldHeight, gap,
                    "Interior Colour",
                    "The RRGGBB hex colour every filled cell takes.",
                    (wx, wy, ww) -> {
                        EditBox hexBox = new EditBox(font, wx, wy, ww, fieldHeight, Component.literal("Colour"));
                        // %06X pads to six uppercase hex digits, so 0xFF shows as 0000FF.
                        hexBox.setValue(String.format("%06X", settings.fixedColour()));
                        // Unlike the other controls, the text box is locked through setEditable
                        // rather than active.
                        hexBox.setEditable(!busy);
                        // The responder runs on every edit, so each prefix that parses is stored
                        // as it is typed. Typing FF8800 first stores 0x00000F. Text that does not
                        // parse leaves the stored colour as it was.
                        hexBox.setResponder(text -> parseHexAndUpdate(object, text));
                        register.accept(hexBox);
                    }, register);
        }

        // The last fill row's bottom y becomes the y that buildFillRows returns.
        return SettingItem.build(font, x, y, width, fieldHeight, gap,
                "Modifiers Apply To All",
                "Runs the modifier stack over filled interior voxels too. They are invisible either way, so "
                        + "this only changes what an apply places, and it can multiply voxelise time by the "
                        + "interior-to-surface ratio.",
                (wx, wy, ww) -> {
                    // There is no refreshPanel call here, since no row's visibility depends on
                    // this flag.
                    Checkbox checkbox = Checkbox.builder(Component.empty(), font).pos(wx, wy)
                            .selected(settings.modifiersApplyToAllVoxels())
                            .onValueChange((b, value) -> update(object, current -> new InteriorSettings(
                                    current.holeHandling(), current.radius(), current.fillInterior(),
                                    current.fill(), current.fixedColour(), value, current.removeHiddenVoxels())))
                            .build();
                    checkbox.active = !busy;
                    register.accept(checkbox);
                }, register);
    }

    /** The one line that says what analysis found. */
    private static int buildStatusRow(Font font, SceneObject object, int x, int y, int width, int gap,
            Consumer<AbstractWidget> register) {
        MultiLineTextWidget status = new MultiLineTextWidget(x, y,
                Component.literal(statusText(object)), font);
        // Text wraps at the panel width, so a long message makes the widget taller.
        status.setMaxWidth(width);
        register.accept(status);
        // The height comes from the wrapped text, followed by two gaps, which matches the spacing
        // SettingItem.build leaves below its rows.
        return y + status.getHeight() + gap * 2;
    }

    /**
     * Checks run in order: no voxels yet, analysis skipped, too large to analyse, not sealed, then
     * sealed with counts. The first match wins. The § codes are Minecraft formatting codes for
     * colour and reset.
     */
    private static String statusText(SceneObject object) {
        if (object.voxels() == null) {
            return "§7Interior: not analysed yet.";
        }
        VoxelInteriorReport report = object.interiorReport();
        if (report.wasSkipped()) {
            // Only TOLERANT adds the note that hole handling does nothing while analysis is
            // skipped.
            String note = object.interiorSettings().holeHandling() == HoleHandling.TOLERANT
                    ? " Hole Handling is doing nothing until then." : "";
            return "§7Interior: not analysed. Nothing in this object's settings needs it, and the analysis is the "
                    + "most expensive step of a conversion. Turn on Fill Interior, or add an Edge Highlight or "
                    + "Ambient Occlusion modifier, to run it." + note;
        }
        // A report that was not skipped but not analysed means the analysis did not run because of
        // size.
        if (!report.analysed()) {
            return "§7Interior: too large to analyse. Edge Highlight and Ambient Occlusion fall back to "
                    + "surface-only classification.";
        }
        if (!report.sealed()) {
            return "§eNo enclosed interior.§r §7This model either has holes or is already solid. If it has holes, "
                    + "try Tolerant or Patch holes. Otherwise Edge Highlight and Ambient Occlusion will treat "
                    + "inward-facing surfaces as exposed.";
        }
        // The singular is used only for exactly one cavity, so 0 reads 0 cavities and 3 reads 3
        // cavities.
        String cavities = report.cavityCount() == 1 ? "1 cavity"
                : report.cavityCount() + " cavities";
        return "§aSealed.§r §7" + cavities + ", " + report.interiorVoxelCount() + " interior voxels.";
    }

    private static void parseHexAndUpdate(SceneObject object, String text) {
        try {
            // Parses the trimmed text as base 16 and keeps the low 24 bits, so 1FF8800 stores
            // FF8800 and -1 stores FFFFFF. Empty text, non-hex characters or values beyond int
            // range, such as FFFFFFFF, throw and are ignored.
            int colour = Integer.parseInt(text.trim(), 16) & 0xFFFFFF;
            update(object, current -> new InteriorSettings(current.holeHandling(), current.radius(),
                    current.fillInterior(), current.fill(), colour, current.modifiersApplyToAllVoxels(),
                    current.removeHiddenVoxels()));
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Every settings change goes through here. It reads the stored settings at call time, applies
     * the mutator, stores the result and requests a voxel regeneration. The panel is rebuilt only
     * by callers that run refreshPanel.
     */
    private static void update(SceneObject object, UnaryOperator<InteriorSettings> mutator) {
        object.setInteriorSettings(mutator.apply(object.interiorSettings()));
        SceneObjectPipeline.requestVoxelRegen(object);
    }
}
