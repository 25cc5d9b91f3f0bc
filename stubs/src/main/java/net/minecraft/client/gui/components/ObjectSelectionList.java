// Stand-in for Minecraft's scrolling single-selection list: rows of one height, centred at the row width;
// a click goes to the row under it, the wheel and scrollbar scroll it.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractContainerWidget {
    private final int itemHeight;
    private final List<E> entries = new ArrayList<>();
    private E selected;

    /**
     * The Minecraft argument is not kept here, while Minecraft's list stores it.
     */
    public ObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty(), defaultSettings(itemHeight / 2));
        this.itemHeight = itemHeight;
    }

    public int addEntry(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    public void clearEntries() {
        entries.clear();
        selected = null;
        setFocused(null);
    }

    public E getSelected() {
        return selected;
    }

    public void setSelected(E entry) {
        selected = entry;
    }

    public int getRowWidth() {
        return 220;
    }

    public void updateSizeAndPosition(int width, int height, int x, int y) {
        this.width = width;
        setHeight(height);
        setX(x);
        setY(y);
        refreshScrollAmount();
    }

    @Override
    public List<E> children() {
        return entries;
    }

    @Override
    protected int contentHeight() {
        return entries.size() * itemHeight;
    }

    /** Places every row at its current (scrolled) position. */
    private void layoutEntries() {
        int rowWidth = Math.min(getRowWidth(), getWidth());
        int left = getX() + (getWidth() - rowWidth) / 2;
        for (int i = 0; i < entries.size(); i++) {
            Entry<E> entry = entries.get(i);
            entry.x = left;
            entry.y = getY() + i * itemHeight - (int) scrollAmount();
            entry.width = rowWidth;
            entry.height = itemHeight;
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!visible || !isMouseOver(event.x(), event.y())) {
            return false;
        }
        if (updateScrolling(event)) {
            return true;
        }
        layoutEntries();
        for (E entry : entries) {
            if (event.y() >= entry.getY() && event.y() < entry.getY() + entry.getHeight()) {
                if (entry.mouseClicked(event, doubleClick)) {
                    setFocused(entry);
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        layoutEntries();
        graphics.enableScissor(getX(), getY(), getX() + getWidth(), getY() + getHeight());
        for (E entry : List.copyOf(entries)) {
            int top = entry.getY();
            if (top + itemHeight > getY() && top < getY() + getHeight()) {
                boolean hovered = isMouseOver(mouseX, mouseY) && mouseY >= top && mouseY < top + itemHeight;
                // No outline is drawn around the selected row, which Minecraft's list highlights.
                entry.extractContent(graphics, mouseX, mouseY, hovered, partialTick);
            }
        }
        graphics.disableScissor();
        extractScrollbar(graphics, mouseX, mouseY);
    }

    /** One row; the list places it before drawing it or handing it a click. */
    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        private static final int CONTENT_PADDING = 2;
        private int x;
        private int y;
        private int width;
        private int height;

        public abstract void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick);

        public abstract Component getNarration();

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getContentX() {
            return x + CONTENT_PADDING;
        }

        public int getContentWidth() {
            return width - 2 * CONTENT_PADDING;
        }

        public int getContentYMiddle() {
            return y + height / 2;
        }
    }
}
