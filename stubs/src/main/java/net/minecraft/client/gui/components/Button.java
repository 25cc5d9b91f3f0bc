// Stand-in for Minecraft's push button: a left click, Enter or Space presses it.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    private static final int KEY_ENTER = 257;
    private static final int KEY_SPACE = 32;
    private static final int KEY_KP_ENTER = 335;
    public static final CreateNarration DEFAULT_NARRATION = message -> message;

    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
        super(x, y, width, height, message);
        // The narration argument is dropped here, whereas Minecraft's button keeps it to build its
        // narrated text.
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public void onPress(InputWithModifiers input) {
        onPress.onPress(this);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        onPress(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!active || !visible || (event.key() != KEY_ENTER && event.key() != KEY_SPACE && event.key() != KEY_KP_ENTER)) {
            return false;
        }
        // Unlike Minecraft, a key press plays no click sound before the press runs.
        onPress(event);
        return true;
    }

    @Override
    protected final void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractContents(graphics, mouseX, mouseY, partialTick);
    }

    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractDefaultSprite(graphics);
        extractDefaultLabel(graphics.textRendererForWidget(this, GuiGraphicsExtractor.HoveredTextEffects.NONE));
    }

    /** The button's background; only text is recorded, so nothing is drawn. */
    protected void extractDefaultSprite(GuiGraphicsExtractor graphics) {
    }

    protected void extractDefaultLabel(GuiGraphicsExtractor.ActiveTextCollector collector) {
        collector.acceptCentered(getMessage());
    }

    /** What a press runs. */
    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    /** Builds the narration of a button from its message. */
    @FunctionalInterface
    public interface CreateNarration {
        Component createNarration(Component message);
    }

    /** Builds a button (150x20 at the origin unless given bounds). */
    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder tooltip(Tooltip tooltip) {
            // The tooltip is ignored, so the built button has none, whereas Minecraft's builder
            // sets it on the button.
            return this;
        }

        public Button build() {
            return new Button(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        }
    }
}
