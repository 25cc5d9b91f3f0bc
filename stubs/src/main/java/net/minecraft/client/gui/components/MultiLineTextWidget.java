// Stand-in for Minecraft's wrapped multi-line text label; its size follows the wrapped text. It takes no clicks.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class MultiLineTextWidget extends AbstractWidget {
    private final Font font;
    private int maxWidth = Integer.MAX_VALUE;
    private boolean centered;
    private List<String> lines;

    public MultiLineTextWidget(Component message, Font font) {
        this(0, 0, message, font);
    }

    public MultiLineTextWidget(int x, int y, Component message, Font font) {
        super(x, y, 0, 0, message);
        this.font = font;
        layout();
    }

    public MultiLineTextWidget setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        layout();
        return this;
    }

    public MultiLineTextWidget setCentered(boolean centered) {
        this.centered = centered;
        return this;
    }

    private void layout() {
        lines = font.wrap(getMessage().getString(), maxWidth);
        width = lines.stream().mapToInt(font::width).max().orElse(0);
        height = lines.size() * font.lineHeight;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return false;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (int i = 0; i < lines.size(); i++) {
            int x = centered ? getX() + (width - font.width(lines.get(i))) / 2 : getX();
            graphics.text(font, lines.get(i), x, getY() + i * font.lineHeight, -1);
        }
    }
}
