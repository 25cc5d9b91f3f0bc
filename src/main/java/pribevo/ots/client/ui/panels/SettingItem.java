package pribevo.ots.client.ui.panels;

import java.util.function.Consumer;

import pribevo.ots.client.config.OtsClientConfig;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/** Shared layout for one labelled setting row in the object panel: underlined title on the left with a
 *  description beneath it, the control that edits the value in the right-hand column. Degrades to a hover
 *  tooltip when descriptions are toggled off. */
public final class SettingItem {

    private static final float LEFT_COLUMN_FRACTION = 0.7F;
    private static final int COLUMN_GAP = 8;

    private SettingItem() {
    }

    /**
     * @param widgetPlacer Places the control in the right-hand column.
     * @return the y just below this item.
     */
    public static int build(Font font, int x, int y, int width, int fieldHeight, int gap, String title,
            String description, WidgetPlacer widgetPlacer, Consumer<AbstractWidget> register) {
        Columns columns = columns(x, width);
        boolean showDescription = OtsClientConfig.get().settingDescriptionsVisible();
        // leftY tracks how tall the title and description column grows. The control stays anchored
        // at y.
        int leftY = y;

        Component titleComponent = Component.literal(title).setStyle(Style.EMPTY.withUnderlined(true));
        StringWidget titleWidget = new StringWidget(x, leftY, columns.leftWidth(), fieldHeight,
                titleComponent, font);
        // The description becomes a hover tooltip only when descriptions are hidden, so it is
        // never shown twice.
        if (!showDescription) {
            titleWidget.setTooltip(Tooltip.create(Component.literal(description)));
        }
        register.accept(titleWidget);
        leftY += fieldHeight;

        if (showDescription) {
            leftY += gap;
            MultiLineTextWidget descriptionWidget = new MultiLineTextWidget(x, leftY,
                    Component.literal("§7" + description), font);
            descriptionWidget.setMaxWidth(columns.leftWidth());
            register.accept(descriptionWidget);
            leftY += descriptionWidget.getHeight();
        }

        // The control lines up with the title, not with the bottom of the description.
        widgetPlacer.place(columns.rightX(), y, columns.rightWidth());

        // The row is as tall as the left column but never shorter than one field, then gets gap *
        // 2 of trailing space.
        int rowHeight = Math.max(leftY - y, fieldHeight);
        return y + rowHeight + gap * 2;
    }

    /** Splits a row into the title column and the control column. */
    public static Columns columns(int x, int width) {
        // With width 200, the left column is round(140) - 8 = 132 wide. The control starts at x +
        // 140 with width 200 - 132 - 8 = 60.
        int leftWidth = Math.round(width * LEFT_COLUMN_FRACTION) - COLUMN_GAP;
        int rightX = x + leftWidth + COLUMN_GAP;
        int rightWidth = width - leftWidth - COLUMN_GAP;
        return new Columns(leftWidth, rightX, rightWidth);
    }

    @FunctionalInterface
    public interface WidgetPlacer {
        void place(int x, int y, int width);
    }

    public record Columns(int leftWidth, int rightX, int rightWidth) {
    }
}
