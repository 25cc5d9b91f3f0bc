// Stand-in for Minecraft's multi-line text area: while focused it takes typed characters, Enter (a new
// line) and Backspace at the end of its text, up to the character limit; every change goes to the listener.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class MultiLineEditBox extends AbstractWidget {
    private static final int KEY_ENTER = 257;
    private static final int KEY_BACKSPACE = 259;

    private final Font font;
    private String value = "";
    private int characterLimit = Integer.MAX_VALUE;
    private Consumer<String> valueListener = text -> { };

    private MultiLineEditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getValue() {
        return value;
    }

    public void setCharacterLimit(int characterLimit) {
        this.characterLimit = characterLimit;
    }

    public void setValueListener(Consumer<String> valueListener) {
        this.valueListener = valueListener;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return isFocused() && append(Character.toString(event.codepoint()));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isFocused()) {
            return false;
        }
        if (event.key() == KEY_ENTER) {
            return append("\n");
        }
        if (event.key() == KEY_BACKSPACE && !value.isEmpty()) {
            value = value.substring(0, value.length() - 1);
            valueListener.accept(value);
            return true;
        }
        return false;
    }

    private boolean append(String text) {
        if (!active || value.length() + text.length() > characterLimit) {
            return false;
        }
        value += text;
        valueListener.accept(value);
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        String[] lines = value.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            // Each line is drawn at full length with no wrapping or scrolling, unlike Minecraft's
            // text area, which wraps its text to the widget width.
            graphics.text(font, lines[i], getX() + 4, getY() + 4 + i * font.lineHeight, -1);
        }
    }

    /** Builds a text area. */
    public static final class Builder {
        private int x;
        private int y;

        private Builder() {
        }

        public Builder setX(int x) {
            this.x = x;
            return this;
        }

        public Builder setY(int y) {
            this.y = y;
            return this;
        }

        public MultiLineEditBox build(Font font, int width, int height, Component message) {
            return new MultiLineEditBox(font, x, y, width, height, message);
        }
    }
}
