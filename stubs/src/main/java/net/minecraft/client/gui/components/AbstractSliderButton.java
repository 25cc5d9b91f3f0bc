// Stand-in for Minecraft's slider: a value from 0 to 1 set by where a click or drag lands on the track, or
// stepped by the Left/Right keys; each change updates the message and applies the value.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    private static final int KEY_RIGHT = 262;
    private static final int KEY_LEFT = 263;
    private static final int HANDLE_WIDTH = 8;

    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    protected void setValue(double value) {
        double previous = this.value;
        this.value = Math.clamp(value, 0.0, 1.0);
        if (previous != this.value) {
            applyValue();
        }
        updateMessage();
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (getX() + HANDLE_WIDTH / 2.0)) / (getWidth() - HANDLE_WIDTH));
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setValueFromMouse(event.x());
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
        setValueFromMouse(event.x());
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!active || (event.key() != KEY_LEFT && event.key() != KEY_RIGHT)) {
            return false;
        }
        double step = (event.key() == KEY_LEFT ? -1.0 : 1.0) / (getWidth() - HANDLE_WIDTH);
        setValue(value + step);
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Only the message is recorded, while Minecraft's slider also draws its track and handle
        // sprites.
        graphics.textRendererForWidget(this, GuiGraphicsExtractor.HoveredTextEffects.NONE).acceptCentered(getMessage());
    }
}
