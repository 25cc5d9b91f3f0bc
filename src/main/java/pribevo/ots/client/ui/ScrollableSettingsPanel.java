package pribevo.ots.client.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractContainerWidget;
import net.minecraft.client.gui.components.AbstractScrollArea;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * A scroll viewport for a tall settings column. Scrolling only translates where the registered
 * widgets are drawn; an open {@link OverlayWidget} is drawn after the others so it sits on top.
 */
final class ScrollableSettingsPanel extends AbstractContainerWidget {
    /**
     * Parallel to localOffsets: index i of each list describes the same widget, so both must only
     * ever be appended together in add.
     */
    private final List<AbstractWidget> widgets = new ArrayList<>();

    /** Each widget's y offset relative to this panel's own top, before any scroll translation. */
    private final List<Integer> localOffsets = new ArrayList<>();

    private int contentHeight;

    ScrollableSettingsPanel(int x, int y, int width, int height) {
        super(x, y, width, height, Component.empty(), AbstractScrollArea.defaultSettings(10));
    }

    /** Registers a widget, recording its current y as an offset from this panel's top edge. */
    void add(AbstractWidget widget) {
        this.widgets.add(widget);
        // Captured once at registration, so the widget must already sit at its unscrolled layout
        // position when added; later setY calls by others are overwritten on the next scroll.
        this.localOffsets.add(widget.getY() - this.getY());
    }

    /** Finishes laying out; call once after every {@link #add} so the scroll range is known. */
    void finish(int contentHeight) {
        // Supplied by the caller rather than measured from the widgets, so it must cover the
        // lowest widget's bottom edge or that widget can't be scrolled into view.
        this.contentHeight = contentHeight;
        // Re-applying the scroll clamps it to the new range and repositions every registered
        // widget from its offset.
        this.refreshScrollAmount();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // A hovered nested scroll area gets the scroll first; failing that, the panel as a whole
        // scrolls.
        for (AbstractWidget widget : this.widgets) {
            // Only a nested scroll area under the cursor that actually consumed the event stops
            // propagation; one at its own limit returns false and lets the panel scroll instead.
            if (widget instanceof AbstractScrollArea && widget.isMouseOver(mouseX, mouseY)
                    && widget.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void setScrollAmount(double scrollAmount) {
        super.setScrollAmount(scrollAmount);
        // Truncated to whole pixels so widget positions stay integral; e.g. scrollAmount 12.7
        // moves every widget up by 12.
        int scrollOffset = (int) this.scrollAmount();
        int panelTop = this.getY() - scrollOffset;
        for (int i = 0; i < this.widgets.size(); i++) {
            // Every widget is repositioned from its recorded offset, so widgets scrolled out of
            // view keep real off-panel coordinates rather than being hidden.
            this.widgets.get(i).setY(panelTop + this.localOffsets.get(i));
        }
    }

    @Override
    protected int contentHeight() {
        return this.contentHeight;
    }

    @Override
    protected void extractWidgetRenderState(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Clips children to the viewport so widgets scrolled past either edge aren't drawn outside
        // the panel.
        graphics.enableScissor(this.getX(), this.getY(), this.getX() + this.width, this.getY() + this.height);
        AbstractWidget openOverlay = null;
        for (AbstractWidget widget : this.widgets) {
            // Only the last open overlay in registration order is held back; any earlier open one
            // is drawn in normal order.
            if (widget instanceof OverlayWidget overlay && overlay.isOverlayOpen()) {
                openOverlay = widget;
            } else {
                widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
            }
        }
        if (openOverlay != null) {
            openOverlay.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
        // The scrollbar is drawn after the scissor is lifted so it isn't clipped.
        graphics.disableScissor();
        this.extractScrollbar(graphics, mouseX, mouseY);
    }

    /** The overlay widget currently open inside this panel, if any. */
    Optional<OverlayWidget> openOverlay() {
        for (AbstractWidget widget : this.widgets) {
            // Returns the first open overlay, whereas rendering lifts the last one; these agree
            // only while at most one overlay is open.
            if (widget instanceof OverlayWidget overlay && overlay.isOverlayOpen()) {
                return Optional.of(overlay);
            }
        }
        return Optional.empty();
    }

    // Narration is left to the child widgets.
    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }

    @Override
    public List<? extends GuiEventListener> children() {
        // The live list is returned, so input and focus reach exactly the registered widgets.
        return this.widgets;
    }

    @Override
    public Collection<? extends NarratableEntry> getNarratables() {
        return this.widgets;
    }
}
