package pribevo.ots.client.ui;

import java.util.List;
import java.util.function.Consumer;

import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.client.scene.SliceMode;
import pribevo.ots.client.scene.SliceSettings;
import pribevo.ots.client.scene.ViewMode;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/**
 * The slice viewer's controls, for objects whose view mode is VOXELS or BLOCKS. A mode dial, and,
 * when not off, a layer stepper (-, numeric box, +).
 */
public final class SliceViewerToolbar {
    /**
     * Same width as the label column in ViewModeToolbar, so the two toolbars' controls line up.
     */
    private static final int LABEL_WIDTH = 40;

    private SliceViewerToolbar() {
    }

    /** Whether the toolbar applies to this object's current view. */
    public static boolean appliesTo(SceneObject object) {
        ViewMode view = object.effectiveViewMode();
        return view == ViewMode.VOXELS || view == ViewMode.BLOCKS;
    }

    /** Height the toolbar needs: one mode row, plus a layer row when slicing is on. */
    public static int height(SceneObject object, int rowHeight, int gap) {
        // Must match build: OFF adds only the mode row; otherwise, e.g. rowHeight 20 and gap 4
        // give 44.
        return object.sliceSettings().mode() == SliceMode.OFF ? rowHeight : 2 * rowHeight + gap;
    }

    /** Builds the rows starting at {@code y}, returning the y just past them. */
    public static int build(Font font, SceneObject object, int x, int y, int width, int rowHeight, int gap,
                            Runnable onChange, Consumer<AbstractWidget> register) {
        SliceSettings slice = object.sliceSettings();

        register.accept(new StringWidget(x, y, LABEL_WIDTH, rowHeight, Component.literal("Slice"), font));
        int modeX = x + LABEL_WIDTH + gap;
        int modeWidth = width - LABEL_WIDTH - gap;
        // displayOnlyValue shows just the mode's label, with no "name: value" prefix.
        CycleButton<SliceMode> mode = CycleButton.<SliceMode>builder(m -> Component.literal(m.label()), slice.mode())
                .withValues(List.of(SliceMode.values()))
                .displayOnlyValue()
                .create(modeX, y, modeWidth, rowHeight, Component.empty(), (b, m) -> setMode(object, m, onChange));
        mode.setTooltip(Tooltip.create(Component.literal(
                "Hides everything above or below one layer, so you can see inside the ghost.")));
        register.accept(mode);
        // Stops after the mode row so the layout matches height() for OFF.
        if (slice.mode() == SliceMode.OFF) {
            return y + rowHeight;
        }

        y += rowHeight + gap;
        register.accept(new StringWidget(x, y, LABEL_WIDTH, rowHeight, Component.literal("Layer"), font));
        int minusX = x + LABEL_WIDTH + gap;
        register.accept(Button.builder(Component.literal("-"), b -> stepLayer(object, -1, onChange))
                .bounds(minusX, y, rowHeight, rowHeight)
                .tooltip(Tooltip.create(Component.literal("Move the cut down one layer.")))
                .build());
        // The plus button is pinned to the right edge and the box fills the space between; e.g. x
        // 0, width 200, rowHeight 20, gap 4 puts minus at 44, box at 68 with width 108, plus at
        // 180.
        int plusX = x + width - rowHeight;
        register.accept(Button.builder(Component.literal("+"), b -> stepLayer(object, 1, onChange))
                .bounds(plusX, y, rowHeight, rowHeight)
                .tooltip(Tooltip.create(Component.literal("Move the cut up one layer.")))
                .build());
        int boxX = minusX + rowHeight + gap;
        int boxWidth = plusX - gap - boxX;
        EditBox layerBox = new EditBox(font, boxX, y, boxWidth, rowHeight, Component.literal("Layer"));
        layerBox.setValue(String.valueOf(slice.layer()));
        // Typing updates the layer without calling onChange, so the toolbar isn't rebuilt while
        // the box has focus.
        layerBox.setResponder(text -> parseAndSetLayer(object, text));
        register.accept(layerBox);
        return y + rowHeight;
    }

    private static void setMode(SceneObject object, SliceMode mode, Runnable onChange) {
        object.setSliceSettings(object.sliceSettings().withMode(mode));
        onChange.run();
    }

    private static void stepLayer(SceneObject object, int delta, Runnable onChange) {
        // Reads the object's current settings at click time, not the snapshot taken when the row
        // was built.
        object.setSliceSettings(object.sliceSettings().withLayer(object.sliceSettings().layer() + delta));
        onChange.run();
    }

    /**
     * Only commits a complete number: empty and partial input like "-" fail to parse and leave the
     * current layer unchanged.
     */
    private static void parseAndSetLayer(SceneObject object, String text) {
        try {
            // Whitespace around the number is tolerated; "+5" also parses as 5.
            object.setSliceSettings(object.sliceSettings().withLayer(Integer.parseInt(text.trim())));
        } catch (NumberFormatException ignored) {
            // Incomplete/invalid input while typing; keep the last valid layer.
        }
    }
}
