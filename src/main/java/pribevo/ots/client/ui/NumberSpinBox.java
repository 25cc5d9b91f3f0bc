package pribevo.ots.client.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * A compact single-line field for one number of the transform rows. The owner sets its text,
 * tint and responder, and parses the text itself on every change.
 */
public final class NumberSpinBox extends EditBox {

    /**
     * Position and size come from the owning row; editing, cursor and selection behave as in a
     * plain EditBox.
     */
    public NumberSpinBox(Font font, int x, int y, int width, int height) {
        // No label of its own: the row's label sits beside the boxes and the tint names the axis.
        super(font, x, y, width, height, Component.empty());
    }
}
