/*
 * Lays out one modifier row: a label on the left, then four square icon buttons for move up, move
 * down, visibility toggle and delete, all handed to register. The method returns the y of the next
 * row, so callers can stack rows by chaining calls. While busy, all four buttons are inactive.
 */
package pribevo.ots.client.ui;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.network.chat.Component;

public final class ModifierStackWidget {
    private ModifierStackWidget() {}

    @SuppressWarnings("SameParameterValue")
    public static int build(
            Font font,
            int x,
            int y,
            int width,
            int fieldHeight,
            int gap,
            boolean busy,
            String label,
            BooleanSupplier isEnabled,
            boolean canMoveUp,
            boolean canMoveDown,
            Runnable onToggleEnabled,
            Runnable onMoveUp,
            Runnable onMoveDown,
            Runnable onDelete,
            Consumer<AbstractWidget> register
    ) {
        // Icons are squares as tall as the field. Four icons with three gaps fill the right side,
        // and the label gets the remainder minus one gap; for example, width 200, fieldHeight 20
        // and gap 4 give iconsWidth 92 and labelWidth 104.
        int iconSize = fieldHeight;
        int iconsWidth = iconSize * 4 + gap * 3;
        int labelWidth = width - iconsWidth - gap;

        Component labelText = Component.literal(label);
        // The label widget is as wide as its text but never wider than labelWidth.
        register.accept(new StringWidget(
                x,
                y,
                Math.min(labelWidth, font.width(labelText)),
                fieldHeight,
                labelText,
                font
        ));

        int iconX = x + labelWidth + gap;
        IconButton up = IconButton.moveUp(iconX, y, iconSize, onMoveUp);
        // The move arrows are also disabled at the ends of the stack, as reported by canMoveUp and
        // canMoveDown.
        up.active = !busy && canMoveUp;
        register.accept(up);
        iconX += iconSize + gap;

        IconButton down = IconButton.moveDown(iconX, y, iconSize, onMoveDown);
        down.active = !busy && canMoveDown;
        register.accept(down);
        iconX += iconSize + gap;

        // The eye receives the isEnabled supplier rather than a snapshot value.
        IconButton eye = IconButton.eyeToggle(iconX, y, iconSize, isEnabled, onToggleEnabled);
        eye.active = !busy;
        register.accept(eye);
        iconX += iconSize + gap;

        IconButton trash = IconButton.trash(iconX, y, iconSize, onDelete);
        trash.active = !busy;
        register.accept(trash);

        // The next row starts one field height plus one gap below this one.
        return y + fieldHeight + gap;
    }
}
