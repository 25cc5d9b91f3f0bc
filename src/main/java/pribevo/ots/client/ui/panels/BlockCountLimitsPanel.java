/*
 * Builds two setting rows for a scene object's block-count limits, each pairing a checkbox that
 * turns the limit on or off with an integer text box. Both rows go through SettingItem.build,
 * which returns the advanced y, and share addRow, which wires the widgets to the object's setters.
 * Each value or toggle change writes to the object and requests a block regeneration, and toggles
 * also run refreshPanel so the rows are rebuilt from the new state.
 */
package pribevo.ots.client.ui.panels;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.client.scene.SceneObjectPipeline;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** The "Min Block Count" and "Unique Blocks" rows: a checkbox toggling the limit beside a live integer box. */
public final class BlockCountLimitsPanel {
    private BlockCountLimitsPanel() {}

    /** Builds the two limit rows at {@code (x, y)} and returns the y the next setting starts at. */
    public static int build(Font font, SceneObject object, int x, int y, int width, int fieldHeight,
        int rowHeight, int gap, Runnable refreshPanel, Consumer<AbstractWidget> register) {
        // Read once per build, so the widgets keep this enabled state until the panel is rebuilt.
        boolean busy = object.isBusy();

        y = SettingItem.build(font, x, y, width, fieldHeight, gap, "Min Block Count",
            "Blocks with fewer occurrences than this threshold are replaced with their closest colour match that meets the threshold.",
            (wx, wy, ww) -> addRow(font, wx, wy, ww, fieldHeight, gap, busy,
                object.minBlockCountValue(), object.minBlockCountEnabled(),
                v -> { object.setMinBlockCountValue(v); SceneObjectPipeline.requestBlockRegen(object); },
                v -> { object.setMinBlockCountEnabled(v); SceneObjectPipeline.requestBlockRegen(object); refreshPanel.run(); },
                register),
            register);

        y = SettingItem.build(font, x, y, width, fieldHeight, gap, "Unique Blocks",
            "Limit the number of distinct block types. Rarest blocks are replaced with their closest colour match.",
            (wx, wy, ww) -> addRow(font, wx, wy, ww, fieldHeight, gap, busy,
                object.maxUniqueBlocksValue(), object.maxUniqueBlocksEnabled(),
                v -> { object.setMaxUniqueBlocksValue(v); SceneObjectPipeline.requestBlockRegen(object); },
                v -> { object.setMaxUniqueBlocksEnabled(v); SceneObjectPipeline.requestBlockRegen(object); refreshPanel.run(); },
                register),
            register);

        return y;
    }

    private static void addRow(Font font, int x, int y, int width, int fieldHeight, int gap, boolean busy,
        int initialValue, boolean enabled, IntConsumer onValueChange, Consumer<Boolean> onToggle,
        Consumer<AbstractWidget> register) {
        Checkbox checkbox = Checkbox.builder(Component.empty(), font)
            .pos(x, y).selected(enabled)
            .onValueChange((button, value) -> onToggle.accept(value))
            .build();
        checkbox.active = !busy;
        register.accept(checkbox);

        // The box fills the width left after the checkbox and gap: width 100, checkbox 20 and gap
        // 4 give a box at x + 24 that is 76 wide.
        int boxX = x + checkbox.getWidth() + gap;
        int boxWidth = width - checkbox.getWidth() - gap;
        EditBox box = new EditBox(font, boxX, y, boxWidth, fieldHeight, Component.empty());
        // Set before the responder is attached, so the initial text does not call onValueChange
        // and trigger a regeneration.
        box.setValue(String.valueOf(initialValue));
        // Editing also needs the limit enabled, which is why a toggle reruns refreshPanel to
        // rebuild this box.
        box.setEditable(!busy && enabled);
        box.setResponder(text -> {
            // Values below 1 clamp to 1, so "0" or "-5" store 1. Empty, non-numeric or
            // out-of-int-range text throws and is dropped, leaving the last stored value.
            try { onValueChange.accept(Math.max(1, Integer.parseInt(text))); }
            catch (NumberFormatException ignored) {}
        });
        register.accept(box);
    }
}
