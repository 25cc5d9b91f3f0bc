// Stand-in for Minecraft's checkbox: a 17 px box and its label; a press flips it and reports the new state.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

public class Checkbox extends Button {
    private static final int BOX_SIZE = 17;

    private final Font font;
    private final OnValueChange onValueChange;
    private boolean selected;

    private Checkbox(int x, int y, Component message, Font font, boolean selected, OnValueChange onValueChange) {
        super(x, y, BOX_SIZE + (message.getString().isEmpty() ? 0 : 4 + font.width(message)), BOX_SIZE, message,
                button -> { }, DEFAULT_NARRATION);
        this.font = font;
        this.selected = selected;
        this.onValueChange = onValueChange;
    }

    public static Builder builder(Component message, Font font) {
        return new Builder(message, font);
    }

    @Override
    public void onPress(InputWithModifiers input) {
        selected = !selected;
        onValueChange.onValueChange(this, selected);
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // A text marker stands in for Minecraft's checkbox sprite, followed by the label.
        graphics.text(font, (selected ? "[x] " : "[ ] ") + getMessage().getString(), getX(),
                getY() + (BOX_SIZE - font.lineHeight) / 2, -1);
    }

    /** Called with the checkbox and its new state after each press. */
    @FunctionalInterface
    public interface OnValueChange {
        void onValueChange(Checkbox checkbox, boolean selected);
    }

    /** Builds a checkbox. */
    public static final class Builder {
        private final Component message;
        private final Font font;
        private int x;
        private int y;
        private boolean selected;
        private OnValueChange onValueChange = (checkbox, value) -> { };

        private Builder(Component message, Font font) {
            this.message = message;
            this.font = font;
        }

        public Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder selected(boolean selected) {
            this.selected = selected;
            return this;
        }

        public Builder onValueChange(OnValueChange onValueChange) {
            this.onValueChange = onValueChange;
            return this;
        }

        public Checkbox build() {
            return new Checkbox(x, y, message, font, selected, onValueChange);
        }
    }
}
