/*
 * Draws a titled, two-column list of keyboard shortcuts. The key text sits in a fixed left column
 * and the grey action text fills the rest. Keys for bound actions are read from their KeyMapping
 * each time build runs, while the last three entries are fixed strings. The returned y lets
 * callers stack further rows below.
 */
package pribevo.ots.client.ui.panels;

import java.util.List;
import java.util.function.Consumer;

import pribevo.ots.client.gizmo.GizmoKeybinds;
import pribevo.ots.client.mask.MaskKeybinds;
import pribevo.ots.client.ui.SliceKeybinds;
import pribevo.ots.client.ui.UiKeybinds;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.network.chat.Component;

/** Read-only keyboard shortcut reference. Key names are taken from the current key bindings, so rebinding a
 *  key keeps the legend accurate. */
public final class ShortcutLegend {

    /**
     * Shortcut rows use this fixed height rather than fieldHeight, so they sit closer together
     * than the setting rows.
     */
    private static final int ROW_HEIGHT = 11;
    /**
     * Every key label gets this width, and the action column starts where it ends.
     */
    private static final int KEY_COLUMN_WIDTH = 90;

    private ShortcutLegend() {
    }

    /**
     * @return the y just below the legend.
     */
    public static int build(Font font, int x, int y, int width, int fieldHeight, int gap,
            Consumer<AbstractWidget> register) {
        // §n underlines the heading and §r resets the formatting after it.
        register.accept(new StringWidget(x, y, width, fieldHeight,
                Component.literal("§nShortcuts§r"), font));
        y += fieldHeight + gap;

        for (Shortcut shortcut : shortcuts()) {
            register.accept(new StringWidget(x, y, KEY_COLUMN_WIDTH, ROW_HEIGHT,
                    Component.literal("§f" + shortcut.keys()), font));
            register.accept(new StringWidget(x + KEY_COLUMN_WIDTH, y, width - KEY_COLUMN_WIDTH, ROW_HEIGHT,
                    Component.literal("§7" + shortcut.action()), font));
            y += ROW_HEIGHT;
        }
        // Leaves a single gap below the final row.
        return y + gap;
    }

    private static List<Shortcut> shortcuts() {
        // Entries appear in this order. Grouped keys are joined with " / ", so the gizmo modes
        // show three key names on one row.
        return List.of(
                new Shortcut(key(UiKeybinds.OBJECT_MANAGER_SCREEN), "Open this screen"),
                new Shortcut(key(GizmoKeybinds.EDIT_MODE), "Move, rotate and scale the selected object in the world"),
                new Shortcut(key(GizmoKeybinds.MODE_TRANSLATE) + " / " + key(GizmoKeybinds.MODE_ROTATE)
                        + " / " + key(GizmoKeybinds.MODE_SCALE), "Switch the gizmo between translate, rotate and scale"),
                new Shortcut(key(MaskKeybinds.MASK_MODE), "Lasso parts of the model to keep or cut away"),
                new Shortcut(key(MaskKeybinds.UNDO_MASK), "Remove the last lasso you drew"),
                new Shortcut(key(SliceKeybinds.LAYER_DOWN) + " / " + key(SliceKeybinds.LAYER_UP),
                        "Move the slice cut down or up a layer"),
                new Shortcut("Right-click", "Build a previewed ghost block by hand"),
                new Shortcut("Pick block", "Pick a ghost block into your hand, as if it were placed"),
                new Shortcut("Shift + drag", "Fine-tune a slider, at a quarter of the usual speed"));
    }

    private static String key(KeyMapping keybind) {
        // Gives the display name of the key currently bound to this mapping, as text.
        return keybind.getTranslatedKeyMessage().getString();
    }

    private record Shortcut(String keys, String action) {
    }
}
