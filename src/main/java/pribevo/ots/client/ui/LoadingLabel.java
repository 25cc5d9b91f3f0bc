/*
 * A non-interactive label that redraws its text each frame with zero to three trailing dots,
 * chosen from a shared clock. Its width is fixed at the three-dot frame, so surrounding layout
 * does not shift as the dots change.
 */
package pribevo.ots.client.ui;

import pribevo.ots.client.ui.generating.IndicatorClock;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Small animated text, looping through no, one, two and three trailing dots to show that work is still going on.
 */
public final class LoadingLabel extends AbstractWidget {
    private static final int DOT_COUNT = 3;
    private static final float DOT_SECONDS = 0.35F;

    private static final String DOT = ".";

    private final Font font;
    private final String text;
    private final int color;

    public LoadingLabel(Font font, int x, int y, int height, String text) {
        this(font, x, y, height, text, OtsTheme.MUTED_TEXT);
    }

    public LoadingLabel(Font font, int x, int y, int height, String text, int color) {
        super(x, y, width(font, text), height, Component.literal(text));
        this.font = font;
        this.text = text;
        this.color = color;
        // Inactive, so it takes no clicks or focus.
        this.active = false;
    }

    /** Enough for the widest frame, so the label's width stays stable as the dots animate. */
    public static int width(Font font, String text) {
        // Callers can use this before construction to lay out space for the widest frame.
        return font.width(text) + font.width(DOT.repeat(DOT_COUNT));
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // Never reports hover, so the pointer passes over it as though it were not there.
        return false;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int textY = getY() + (getHeight() - font.lineHeight) / 2;
        // The elapsed time is cut into 0.35-second steps, and the step count wraps over four
        // frames, so a full loop takes 1.4 seconds. At 1.0 seconds, 1.0 / 0.35 = 2.86, which
        // truncates to 2 and draws two dots.
        int dots = (int) (IndicatorClock.seconds() / DOT_SECONDS) % (DOT_COUNT + 1);

        graphics.text(font, text + DOT.repeat(dots), getX(), textY, color);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narration) {
    }
}
