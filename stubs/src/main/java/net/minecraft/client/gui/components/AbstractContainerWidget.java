// Stand-in for Minecraft's scrollable widget holding child widgets: a click over it grabs the scrollbar or
// goes to the first child that takes it (which then gets the focus); keys and characters go to that child.
package net.minecraft.client.gui.components;

import java.util.Collection;
import java.util.List;

import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractContainerWidget extends AbstractScrollArea implements ContainerEventHandler {
    private GuiEventListener focused;
    private boolean dragging;

    public AbstractContainerWidget(int x, int y, int width, int height, Component message, ScrollbarSettings settings) {
        super(x, y, width, height, message, settings);
    }

    public Collection<? extends NarratableEntry> getNarratables() {
        return List.of();
    }

    @Override
    public GuiEventListener getFocused() {
        return focused;
    }

    @Override
    public void setFocused(GuiEventListener listener) {
        if (focused != null && focused != listener) {
            focused.setFocused(false);
        }
        focused = listener;
        if (listener != null) {
            listener.setFocused(true);
        }
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        if (!focused) {
            setFocused(null);
        }
    }

    @Override
    public boolean isDragging() {
        return dragging;
    }

    @Override
    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!visible || !isMouseOver(event.x(), event.y())) {
            return false;
        }
        return updateScrolling(event) || ContainerEventHandler.super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (scrolling) {
            onRelease(event);
            return true;
        }
        return ContainerEventHandler.super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (scrolling) {
            onDrag(event, dragX, dragY);
            return true;
        }
        return ContainerEventHandler.super.mouseDragged(event, dragX, dragY);
    }
}
