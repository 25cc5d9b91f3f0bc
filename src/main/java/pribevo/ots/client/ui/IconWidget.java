package pribevo.ots.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * A passive, non-interactive image with no hover, border, or click handling.
 */
public final class IconWidget extends AbstractWidget {

    /** Source texture size in pixels. */
    private static final int TEXTURE_SIZE = 24;
    /**
     * -1 is opaque white in ARGB, so multiplying by it leaves the source colours unchanged.
     */
    private static final int NO_TINT = -1;

    private final Identifier texture;
    private final int tint;

    public IconWidget(int x, int y, int size, Identifier texture) {
        this(x, y, size, texture, NO_TINT);
    }

    /** A non-{@link #NO_TINT} tint multiplies the source image's own colour. */
    public IconWidget(int x, int y, int size, Identifier texture, int tint) {
        super(x, y, size, size, Component.empty());
        this.texture = texture;
        this.tint = tint;
        // The widget is inactive, so it ignores input even if some path bypasses isMouseOver.
        this.active = false;
    }

    /**
     * Stays false regardless of mouse position, so this widget's bounds can never claim a hit it
     * would then do nothing with.
     */
    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return false;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The whole 24 px texture is sampled from the origin at the widget's width and height.
        // Sizes other than 24 therefore crop or tile the texture rather than scale it.
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture,
            getX(), getY(), 0f, 0f, getWidth(), getHeight(),
            TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE, tint);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // Decorative only; nothing to narrate.
    }
}
