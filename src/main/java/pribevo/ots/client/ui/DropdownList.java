/*
 * Draws a list of options directly below a trigger rectangle, matching its width, with one
 * fixed-height row per option, and turns a click into the option under the pointer. The selectable
 * predicate routes each click to either onSelect or onSelectDisabled, so clicks on disabled rows
 * still reach the owner. The widget holds no selection state of its own. Dismissal is handed to
 * the owner's onClose, and hit testing counts the trigger as part of the overlay.
 */
package pribevo.ots.client.ui;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A general-purpose dropdown: a known set of options anchored directly beneath a trigger control,
 * shown as an {@link OverlayWidget} so clicks outside it dismiss it.
 *
 * <p>Each option may carry a disabled state (via {@code Predicate}) and an optional description
 * line: disabled rows are greyed out and not highlighted on hover, and a description is shown
 * below the label on the row itself.
 */
public final class DropdownList<T> extends AbstractWidget implements OverlayWidget {

    private static final int PADDING = 4;
    /**
     * Vertical space between the label line and the description line when a row has a description.
     */
    private static final int DESCRIPTION_GAP = 1;

    private final Font font;
    private final List<T> options;
    private final Function<T, String> labelFn;
    private final Function<T, String> descriptionFn; // nullable per option
    /**
     * Decides both a row's colour and which click callback fires; it is tested again on every
     * render and click, so its answer can change while the list is open.
     */
    private final Predicate<T> selectable;
    private final Consumer<T> onSelect;
    /**
     * Receives clicks on rows the predicate rejects; the short constructor passes a no-op.
     */
    private final Consumer<T> onSelectDisabled;
    private final Runnable onClose;
    private final int rowHeight;
    /**
     * The trigger bounds are kept only for hit testing, since the list itself sits below them.
     */
    private final int triggerX;
    private final int triggerY;
    private final int triggerWidth;
    private final int triggerHeight;

    /** All options selectable, no descriptions -- only {@code onSelect} is invoked. */
    public DropdownList(
        Font font,
        int triggerX,
        int triggerY,
        int triggerWidth,
        int triggerHeight,
        int rowHeight,
        List<T> options,
        Function<T, String> labelFn,
        Consumer<T> onSelect,
        Runnable onClose
    ) {
        // Supplies null descriptions, an always-true predicate and a no-op disabled handler, so
        // every row renders as a single enabled label.
        this(font, triggerX, triggerY, triggerWidth, triggerHeight, rowHeight, options, labelFn,
            option -> null, option -> true, onSelect, option -> {}, onClose);
    }

    public DropdownList(
        Font font,
        int triggerX,
        int triggerY,
        int triggerWidth,
        int triggerHeight,
        int rowHeight,
        List<T> options,
        Function<T, String> labelFn,
        Function<T, String> descriptionFn,
        Predicate<T> selectable,
        Consumer<T> onSelect,
        Consumer<T> onSelectDisabled,
        Runnable onClose
    ) {
        // The top edge starts where the trigger ends and the height grows with the option count:
        // three options at rowHeight 20 give a 60px list, and an empty list has zero height.
        super(triggerX, triggerY + triggerHeight, triggerWidth, rowHeight * options.size(), Component.empty());
        this.font = font;
        this.options = options;
        this.labelFn = labelFn;
        this.descriptionFn = descriptionFn;
        this.selectable = selectable;
        this.onSelect = onSelect;
        this.onSelectDisabled = onSelectDisabled;
        this.onClose = onClose;
        this.rowHeight = rowHeight;
        this.triggerX = triggerX;
        this.triggerY = triggerY;
        this.triggerWidth = triggerWidth;
        this.triggerHeight = triggerHeight;
    }

    @Override
    public boolean isOverlayOpen() {
        return true;
    }

    @Override
    public boolean isOverlayHit(double mouseX, double mouseY) {
        // Counting the trigger as a hit means a press on it is not treated as an outside click.
        return isMouseOver(mouseX, mouseY) || isOverTrigger(mouseX, mouseY);
    }

    private boolean isOverTrigger(double mouseX, double mouseY) {
        // Half-open bounds: the right and bottom edges belong to whatever lies beyond the trigger.
        return mouseX >= triggerX && mouseX < triggerX + triggerWidth
            && mouseY >= triggerY && mouseY < triggerY + triggerHeight;
    }

    @Override
    public void closeOverlay() {
        onClose.run();
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // The offset is truncated to an int before the integer division, so with rowHeight 20 a
        // click 45px below the top maps to row 2.
        var row = (int) (event.y() - getY()) / rowHeight;
        // Ignores offsets outside the row range rather than indexing past the list.
        if (row < 0 || row >= options.size()) {
            return;
        }
        var option = options.get(row);
        if (selectable.test(option)) {
            onSelect.accept(option);
        } else {
            onSelectDisabled.accept(option);
        }
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        var x = getX();
        var y = getY();
        var w = getWidth();
        var h = getHeight();

        // Draw order matters: shadow, background, hover highlight, row text, and the border last
        // so it stays on top of highlighted rows.
        OtsTheme.drawShadow(graphics, x, y, w, h);
        graphics.fill(x, y, x + w, y + h, OtsTheme.SURFACE);

        for (var i = 0; i < options.size(); i++) {
            var option = options.get(i);
            var enabled = selectable.test(option);
            var rowY = y + (i * rowHeight);
            // Hover is tested per row from the raw mouse position, so only the row under the
            // pointer lights up, and disabled rows never do.
            var hovered = mouseX >= x && mouseX < x + w && mouseY >= rowY && mouseY < rowY + rowHeight;
            if (hovered && enabled) {
                graphics.fill(x, rowY, x + w, rowY + rowHeight, OtsTheme.SURFACE_HOVERED);
            }
            drawRow(graphics, option, x, rowY, enabled);
        }

        OtsTheme.drawBox(graphics, x, y, w, h, 1, OtsTheme.BORDER);
    }

    /** Label alone when {@link #descriptionFn} returns null, otherwise the label with the description beneath it. */
    private void drawRow(GuiGraphicsExtractor graphics, T option, int x, int rowY, boolean enabled) {
        var label = labelFn.apply(option);
        var description = descriptionFn.apply(option);
        // Disabled rows use the disabled colour for both the label and the description.
        var labelColor = enabled ? OtsTheme.TEXT : OtsTheme.DISABLED_TEXT;

        if (description == null) {
            // A lone label is centred vertically: with rowHeight 24 and a 9px line it sits at rowY
            // + 7.
            graphics.text(font, label, x + PADDING, rowY + (rowHeight - font.lineHeight) / 2, labelColor);
            return;
        }

        // The two lines and the gap are centred as one block: rowHeight 24 and a 9px line give a
        // 19px block, with the label at rowY + 2 and the description at rowY + 12.
        var blockHeight = font.lineHeight * 2 + DESCRIPTION_GAP;
        var textY = rowY + (rowHeight - blockHeight) / 2;
        graphics.text(font, label, x + PADDING, textY, labelColor);
        graphics.text(font, description, x + PADDING, textY + font.lineHeight + DESCRIPTION_GAP,
            enabled ? OtsTheme.MUTED_TEXT : OtsTheme.DISABLED_TEXT);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // Overlay content isn't exposed to narration.
    }
}
