/*
 * Draws a clipped, scrollable list of block counts, each row behind a bar whose width is its count
 * relative to the largest count. setEntries turns entries into rows with icons resolved up front
 * and records the maximum. Rendering then walks the rows from the current scroll offset, drawing
 * only those that overlap the viewport.
 */
package pribevo.ots.client.ui;

import java.util.List;
import java.util.Locale;

import pribevo.ots.core.block.modifiers.BlockBreakdown;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractScrollArea;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Scrollable block breakdown: one row per block entry, showing its item icon, its id without
 * the {@code minecraft:} namespace, and the count right-aligned on top of a proportional fill bar.
 */
public final class BlockBreakdownListWidget extends AbstractScrollArea {
    private static final int ICON_SIZE = 16;
    private static final int ROW_HEIGHT = 18;
    private static final int BACKGROUND_COLOR = 0xFF1E1E1E;
    private static final int BAR_COLOR = 0x3031AEC5;
    private static final int PADDING = 4;
    private static final int ICON_GAP = 4;

    private final Font font;

    private List<Row> rows = List.of();
    /**
     * Starts at 1, and an empty entry list also yields 1, so the bar division has a non-zero
     * divisor before any data arrives.
     */
    private long maxCount = 1;

    public BlockBreakdownListWidget(Font font, int x, int y, int width, int height) {
        super(x, y, width, height, Component.empty(), defaultSettings(ROW_HEIGHT));
        this.font = font;
    }

    public void setEntries(List<BlockBreakdown.Entry> entries) {
        this.rows = entries.stream()
                .map(entry -> new Row(entry, BlockIcons.forBlockName(entry.blockName())))
                .toList();
        this.maxCount = entries.stream().mapToLong(BlockBreakdown.Entry::count).max().orElse(1L);
        // Re-evaluates the scroll offset against the new content height, which may have shrunk.
        this.refreshScrollAmount();
    }

    @Override
    protected int contentHeight() {
        return rows.size() * ROW_HEIGHT;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Clicks only feed scrollbar dragging; rows are not selectable.
        updateScrolling(event);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        final int x = getX();
        final int y = getY();
        final int width = getWidth();
        final int height = getHeight();

        graphics.fill(x, y, x + width, y + height, BACKGROUND_COLOR);
        // Clips drawing to the widget bounds so rows that are partly scrolled out don't spill
        // outside.
        graphics.enableScissor(x, y, x + width, y + height);

        // The first row starts above the top edge by the scroll offset.
        int rowY = y - (int) scrollAmount();
        for (final Row row : rows) {
            // Skips rows that lie entirely outside the visible area.
            if (rowY + ROW_HEIGHT >= y && rowY <= y + height) {
                drawRow(graphics, row, x, rowY, width);
            }
            rowY += ROW_HEIGHT;
        }

        graphics.disableScissor();
        extractScrollbar(graphics, mouseX, mouseY);
    }

    private void drawRow(GuiGraphicsExtractor graphics, Row row, int x, int rowY, int width) {
        final BlockBreakdown.Entry entry = row.entry();
        // The bar is the count's share of the maximum, capped at full width; in a 200 px widget, a
        // count of 50 against a maximum of 200 gives 50 px.
        final int barWidth = (int) (width * Math.min(1.0, (double) entry.count() / maxCount));
        graphics.fill(x, rowY, x + barWidth, rowY + ROW_HEIGHT, BAR_COLOR);

        // One pixel down centres the 16 px icon in the 18 px row.
        graphics.item(row.icon(), x + PADDING, rowY + 1);

        final int textY = rowY + (ROW_HEIGHT - font.lineHeight) / 2;
        final int nameX = x + PADDING + ICON_SIZE + ICON_GAP;
        graphics.text(font, shortName(entry.blockName()), nameX, textY, OtsTheme.TEXT);

        // Locale.ROOT grouping gives "12,345" whatever the system locale.
        final String count = String.format(Locale.ROOT, "%,d", entry.count());
        // Ends before the scrollbar so counts stay readable.
        final int countRight = x + width - PADDING - scrollbarWidth();
        graphics.text(font, count, countRight - font.width(count), textY, OtsTheme.MUTED_TEXT);
    }

    private static String shortName(String blockName) {
        // "minecraft:stone" becomes "stone"; other namespaces are kept.
        return blockName.startsWith("minecraft:") ? blockName.substring("minecraft:".length()) : blockName;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }

    private record Row(BlockBreakdown.Entry entry, ItemStack icon) {
    }
}
