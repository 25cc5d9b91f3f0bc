package pribevo.ots.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * A dark, bordered surface drawn under one section of the right panel. It is registered before the
 * section's widgets so it is drawn beneath them, and it takes no hover, click or focus.
 */
public final class PanelBackground extends AbstractWidget {

    public PanelBackground(int x, int y, int width, int height) {
        super(x, y, width, height, Component.empty());
        // Inactive, like IconWidget, so as an early child it never claims input meant for the
        // widgets drawn over it.
        this.active = false;
    }

    /** Always false, so the section's widgets on top get the hover and the clicks. */
    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // Stays false even under the cursor, so the panel never takes hover highlight or tooltip
        // focus from the widgets on top.
        return false;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The fill goes first and the one-pixel border is drawn over its edge, so the border stays
        // visible on the surface.
        graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), OtsTheme.SURFACE);
        OtsTheme.drawBox(graphics, getX(), getY(), getWidth(), getHeight(), 1, OtsTheme.BORDER);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // Decorative only; nothing to narrate.
    }
}
