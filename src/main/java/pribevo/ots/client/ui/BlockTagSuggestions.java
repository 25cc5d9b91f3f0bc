package pribevo.ots.client.ui;

import java.util.List;
import java.util.function.Consumer;

import pribevo.ots.client.atlas.BlockTagIndex;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractScrollArea;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The drop-down shown while a tag search is in progress: the block tags
 * matching the search field, each with its block count.
 *
 * <p>Selecting a row calls {@code onPick} with {@code #<tagId>}, which
 * becomes the query, so a click and a typed tag converge on one mechanism.
 *
 * <p>It is an {@link AbstractScrollArea}, so it clips and scrolls when the
 * matches outgrow its height cap. {@link #scrollable()} additionally
 * requires a height of at least {@link #MIN_SCROLLABLE_HEIGHT}.
 */
public final class BlockTagSuggestions extends AbstractScrollArea {
    private static final int ROW_HEIGHT = 11;
    private static final int PADDING = 4;
    private static final int BORDER_THICKNESS = 1;
    /** Caps the panel's height. */
    private static final int MAX_HEIGHT = 154;
    private static final int MIN_SCROLLABLE_HEIGHT = 44;

    private final Font font;
    private final Consumer<String> onPick;
    private final int maxHeight;

    private List<BlockTagIndex.Match> matches = List.of();
    /** True while a click grabs the scrollbar, until the button is released. */
    private boolean draggingScrollbar;

    public BlockTagSuggestions(Font font, int x, int y, int width, int availableHeight, Consumer<String> onPick) {
        // The height starts at 0 and is only set by update().
        super(x, y, width, 0, Component.empty(), AbstractScrollArea.defaultSettings(ROW_HEIGHT));
        this.font = font;
        this.onPick = onPick;
        // Never taller than the list it covers, so the panel cannot hang below that list's bottom
        // edge.
        this.maxHeight = Math.min(MAX_HEIGHT, availableHeight);
        // Hidden until a tag query has matches.
        this.visible = false;
    }

    /**
     * Refreshes the matches for the current field text. Only a tag query
     * opens the panel; anything else closes it.
     */
    public void update(String text) {
        String trimmed = text.trim();
        if (!BlockTagIndex.isTagQuery(trimmed)) {
            hide();
            return;
        }
        matches = BlockTagIndex.get().matching(BlockTagIndex.tagQuery(trimmed));
        // A tag query with no matches keeps the panel hidden.
        visible = !matches.isEmpty();
        // Grow with the content to the cap only: a two-row result does not
        // sit in a fifty-row box.
        setHeight(Math.min(contentHeight(), maxHeight));
        // New results always start scrolled to the top.
        setScrollAmount(0.0);
    }

    public void hide() {
        matches = List.of();
        visible = false;
        // Also ends any scrollbar drag, so the screen stops treating it as one.
        draggingScrollbar = false;
    }

    public boolean isDraggingScrollbar() {
        return draggingScrollbar;
    }

    @Override
    protected int contentHeight() {
        // For example, 3 matches give 3 * 11 + 2 = 35 pixels. The 154-pixel cap is first exceeded
        // at 14 matches (156 pixels).
        return matches.size() * ROW_HEIGHT + BORDER_THICKNESS * 2;
    }

    @Override
    protected boolean scrollable() {
        // A panel shorter than this gets no scrollbar and no width reserved for one in the row
        // layout.
        return super.scrollable() && getHeight() >= MIN_SCROLLABLE_HEIGHT;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // The scrollbar is checked first, so a press on it never also picks the row beneath.
        draggingScrollbar = updateScrolling(event);
        if (draggingScrollbar) {
            return;
        }
        int index = rowIndexAt(event.y());
        // A press on the border, or below the last row, maps outside the list and picks nothing.
        if (index < 0 || index >= matches.size()) {
            return;
        }
        // onPick rewrites the search field, whose responder can call update() and reopen the
        // panel. Hiding afterwards guarantees the panel ends up closed.
        onPick.accept("#" + matches.get(index).tagId());
        // It covers the rows beneath it, so it cannot sit open over the very
        // list the pick is meant to reveal.
        hide();
    }

    @Override
    public void onRelease(MouseButtonEvent event) {
        super.onRelease(event);
        // Cleared after the superclass has handled the release.
        draggingScrollbar = false;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        // Shadow, fill, then border.
        OtsTheme.drawShadow(graphics, x, y, w, h);
        graphics.fill(x, y, x + w, y + h, OtsTheme.SURFACE);

        // The clip is inset by the border, so rows scroll under it without painting over it. The
        // border is drawn after the clip ends.
        graphics.enableScissor(x + BORDER_THICKNESS, y + BORDER_THICKNESS, x + w - BORDER_THICKNESS,
                y + h - BORDER_THICKNESS);

        // Pointing at the scrollbar highlights no row.
        boolean overRows = isMouseOver(mouseX, mouseY) && (!scrollable() || !isOverScrollbar(mouseX, mouseY));
        int hovered = overRows ? rowIndexAt(mouseY) : -1;
        // Room for the scrollbar once the contents overflow its slot.
        int textWidth = w - PADDING * 2 - (scrollable() ? scrollbarWidth() : 0);
        for (int i = 0; i < matches.size(); i++) {
            int rowY = rowTop(i);
            // Rows wholly outside the panel are skipped. Rows partly inside are cut by the
            // scissor.
            if (rowY + ROW_HEIGHT <= y || rowY >= y + h) {
                continue;
            }
            extractRow(graphics, matches.get(i), x, rowY, w, textWidth, i == hovered);
        }

        graphics.disableScissor();
        extractScrollbar(graphics, mouseX, mouseY);
        OtsTheme.drawBox(graphics, x, y, w, h, BORDER_THICKNESS, OtsTheme.BORDER);
    }

    private void extractRow(
            GuiGraphicsExtractor graphics,
            BlockTagIndex.Match match,
            int x,
            int rowY,
            int width,
            int textWidth,
            boolean hovered) {
        if (hovered) {
            graphics.fill(x + BORDER_THICKNESS, rowY, x + width - BORDER_THICKNESS, rowY + ROW_HEIGHT,
                    OtsTheme.SURFACE_HOVERED);
        }

        // Centres the text in the row. With a 9-pixel font line that is a 1-pixel offset.
        int textY = rowY + (ROW_HEIGHT - font.lineHeight) / 2;
        String count = String.valueOf(match.blockCount());
        int countWidth = font.width(count);
        // The count is right-aligned against the text area's right edge.
        graphics.text(font, count, x + PADDING + textWidth - countWidth, textY, OtsTheme.MUTED_TEXT);

        String label = "#" + match.tagId();
        // The label is cut to whatever room remains left of the count, keeping a PADDING gap. A
        // count wider than the row leaves no room, never a negative width.
        int labelRoom = Math.max(0, textWidth - countWidth - PADDING);
        graphics.text(font, font.plainSubstrByWidth(label, labelRoom), x + PADDING, textY, OtsTheme.TEXT);
    }

    /** The row's top edge on screen, scroll included. */
    private int rowTop(int index) {
        // rowTop and rowIndexAt are inverses. With getY() at 100 and scroll at 15, a pointer at
        // 120 gives an offset of 120 - 100 - 1 + 15 = 34, which is row 3.
        return getY() + BORDER_THICKNESS - (int) scrollAmount() + index * ROW_HEIGHT;
    }

    private int rowIndexAt(double mouseY) {
        double offset = mouseY - getY() - BORDER_THICKNESS + scrollAmount();
        return offset < 0 ? -1 : (int) (offset / ROW_HEIGHT);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {}
}
