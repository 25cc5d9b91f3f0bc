// Stand-in for Minecraft's one-line text field: while focused and editable it takes typed characters and
// Backspace/Delete/arrow/Home/End keys at its cursor; every change of the value goes to the responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private static final int KEY_RIGHT = 262;
    private static final int KEY_LEFT = 263;
    private static final int KEY_BACKSPACE = 259;
    private static final int KEY_DELETE = 261;
    private static final int KEY_HOME = 268;
    private static final int KEY_END = 269;

    private final Font font;
    private String value = "";
    private int cursor;
    private int maxLength = 32;
    private boolean editable = true;
    private int textColor = 0xFFE0E0E0;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    /** Replaces the text (cut to the maximum length), puts the cursor at its end and tells the responder. */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        if (responder != null) {
            responder.accept(value);
        }
    }

    public int getCursorPosition() {
        return cursor;
    }

    public void moveCursorTo(int position, boolean select) {
        // The select flag is ignored and no selection is kept, whereas in Minecraft true extends
        // the highlighted range instead of collapsing it.
        cursor = Math.clamp(position, 0, value.length());
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            setValue(value);
        }
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Always moves the cursor to the end, where Minecraft places it at the clicked character.
        cursor = value.length();
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isFocused() || !editable || !active || value.length() >= maxLength) {
            return false;
        }
        replace(cursor, cursor, Character.toString(event.codepoint()));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isFocused() || !active) {
            return false;
        }
        // Only cursor and deletion keys are handled here, while Minecraft's field also takes Ctrl
        // shortcuts such as select all, copy, cut and paste.
        switch (event.key()) {
            case KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case KEY_HOME -> cursor = 0;
            case KEY_END -> cursor = value.length();
            case KEY_BACKSPACE -> {
                if (editable && cursor > 0) {
                    replace(cursor - 1, cursor, "");
                }
            }
            case KEY_DELETE -> {
                if (editable && cursor < value.length()) {
                    replace(cursor, cursor + 1, "");
                }
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private void replace(int from, int to, String text) {
        String next = value.substring(0, from) + text + value.substring(to);
        int nextCursor = from + text.length();
        setValue(next);
        cursor = Math.min(nextCursor, value.length());
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int textY = getY() + (getHeight() - font.lineHeight) / 2;
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.text(font, hint.getString(), getX() + 4, textY, 0xFF707070);
        } else {
            graphics.text(font, value, getX() + 4, textY, editable ? textColor : 0xFF707070);
        }
    }
}
