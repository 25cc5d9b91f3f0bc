// Stand-in for Minecraft's GUI draw-call collector: draws nothing, but records the text it is asked for
// (inside the current scissor) so a run can print what a screen shows.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.joml.Matrix3x2fStack;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<int[]> scissors = new ArrayDeque<>();
    /** Text drawn this frame, in draw order. */
    public final List<Text> texts = new ArrayList<>();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void text(Font font, String text, int x, int y, int color) {
        // Only the start point is tested, so text starting inside the scissor is recorded whole
        // where Minecraft would clip its end.
        if (visible(x, y)) {
            texts.add(new Text(Font.strip(text), x, y));
        }
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {
    }

    public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {
    }

    public void item(ItemStack stack, int x, int y) {
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        scissors.push(new int[]{x0, y0, x1, y1});
    }

    public void disableScissor() {
        scissors.pop();
    }

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
    }

    public ActiveTextCollector textRendererForWidget(AbstractWidget widget, HoveredTextEffects effects) {
        return new ActiveTextCollector(this, widget);
    }

    /** True when (x, y) lies inside the innermost scissor (everything does without one). */
    private boolean visible(int x, int y) {
        int[] clip = scissors.peek();
        return clip == null || (x >= clip[0] && y >= clip[1] && x < clip[2] && y < clip[3]);
    }

    /** A text drawn at (x, y), its § codes removed. */
    public record Text(String text, int x, int y) {
    }

    /** How a widget's label reacts to the pointer; nothing reacts here. */
    public enum HoveredTextEffects {
        NONE
    }

    /** Draws a widget's label inside the widget. */
    public static final class ActiveTextCollector {
        private final GuiGraphicsExtractor graphics;
        private final AbstractWidget widget;

        private ActiveTextCollector(GuiGraphicsExtractor graphics, AbstractWidget widget) {
            this.graphics = graphics;
            this.widget = widget;
        }

        public void acceptCentered(Component text) {
            // Placed 2 px in from the widget's left edge rather than centered as in Minecraft.
            graphics.text(null, text.getString(), widget.getX() + 2, widget.getY() + (widget.getHeight() - 8) / 2, -1);
        }
    }
}
