// Stand-in for Minecraft's scrollable widget: a scroll amount clamped to the content height, the mouse
// wheel, and a scrollbar at the right edge that a left press grabs and a drag moves.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractScrollArea extends AbstractWidget {
    private static final int SCROLLBAR_WIDTH = 6;

    private final ScrollbarSettings settings;
    private double scrollAmount;
    /** True from a press on the scrollbar until the release. */
    boolean scrolling;

    public AbstractScrollArea(int x, int y, int width, int height, Component message, ScrollbarSettings settings) {
        super(x, y, width, height, message);
        this.settings = settings;
    }

    public static ScrollbarSettings defaultSettings(int scrollRate) {
        return new ScrollbarSettings(scrollRate);
    }

    protected abstract int contentHeight();

    public double scrollAmount() {
        return scrollAmount;
    }

    public void setScrollAmount(double scrollAmount) {
        this.scrollAmount = Math.clamp(scrollAmount, 0.0, maxScrollAmount());
    }

    public void refreshScrollAmount() {
        setScrollAmount(scrollAmount);
    }

    private int maxScrollAmount() {
        return Math.max(0, contentHeight() - getHeight());
    }

    protected boolean scrollable() {
        return maxScrollAmount() > 0;
    }

    protected int scrollbarWidth() {
        return SCROLLBAR_WIDTH;
    }

    protected boolean isOverScrollbar(double mouseX, double mouseY) {
        int left = getX() + getWidth() - scrollbarWidth();
        return mouseX >= left && mouseX < left + scrollbarWidth() && mouseY >= getY() && mouseY < getY() + getHeight();
    }

    /** Grabs the scrollbar when a left press lands on it; true when it did. */
    protected boolean updateScrolling(MouseButtonEvent event) {
        scrolling = scrollable() && event.button() == 0 && isOverScrollbar(event.x(), event.y());
        return scrolling;
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
        if (scrolling) {
            int track = Math.max(1, getHeight() - thumbHeight());
            setScrollAmount(scrollAmount + dragY * maxScrollAmount() / track);
        }
    }

    @Override
    public void onRelease(MouseButtonEvent event) {
        scrolling = false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!visible || !scrollable()) {
            return false;
        }
        setScrollAmount(scrollAmount - scrollY * settings.scrollRate());
        return true;
    }

    /** The scrollbar holds no text, so nothing is drawn. */
    protected void extractScrollbar(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
    }

    private int thumbHeight() {
        return Math.clamp((long) getHeight() * getHeight() / Math.max(1, contentHeight()), 8, Math.max(8, getHeight()));
    }

    /** How far one wheel notch scrolls. */
    public record ScrollbarSettings(int scrollRate) {
    }
}
