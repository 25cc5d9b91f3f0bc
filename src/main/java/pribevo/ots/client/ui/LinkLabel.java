/*
 * A text widget that runs a caller's action on click and underlines itself while hovered. Its
 * width is the label's rendered width, so the clickable area matches the visible text.
 */
package pribevo.ots.client.ui;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A clickable text label that is underlined while hovered and runs an action when clicked.
 */
public final class LinkLabel extends AbstractWidget {
    private static final int TEXT_COLOR = 0xFFFFFFFF;

    private final Font font;
    private final String label;
    private final Runnable onClick;

    public LinkLabel(Font font, int x, int y, int height, String label, Runnable onClick) {
        // Width is measured once here, so the hit area is exactly as wide as the unformatted label
        // and is not remeasured later.
        super(x, y, font.width(label), height, Component.literal(label));
        this.font = font;
        this.label = label;
        this.onClick = onClick;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean isDoubleClick) {
        onClick.run();
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Centres the text vertically with integer division: height 20 and a 9-pixel line give an
        // offset of 5.
        int textY = getY() + (getHeight() - font.lineHeight) / 2;
        // The underline is added as a formatting prefix only while hovered, so the width does not
        // change between states.
        String text = isHovered() ? ChatFormatting.UNDERLINE + label : label;
        graphics.text(font, text, getX(), textY, TEXT_COLOR);
        handleCursor(graphics);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narration) {
    }
}
