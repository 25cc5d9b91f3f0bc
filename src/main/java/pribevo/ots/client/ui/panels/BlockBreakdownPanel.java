/*
 * Builds a two-column read-only section for one scene object. The left column shows a titled
 * summary of unique and total block counts, and the right column shows a fixed-height list of
 * per-block entries. The breakdown is recomputed on every build from the object's blocks and
 * atlas. While the object has no valid blocks, the summary reads "Computing…" and the list gets no
 * entries. The return value is the y below the taller column plus two gaps.
 */
package pribevo.ots.client.ui.panels;

import java.util.function.Consumer;

import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.client.ui.BlockBreakdownListWidget;
import pribevo.ots.core.block.modifiers.BlockBreakdown;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/** Per-object read-only block breakdown: a summary on the left and the per-block list on the right. */
public final class BlockBreakdownPanel {
    private static final int VISIBLE_ROWS = 6;

    private BlockBreakdownPanel() {
    }

    public static int build(Font font, SceneObject object, int x, int y, int width, int fieldHeight, int rowHeight, int gap, Consumer<AbstractWidget> register) {
        // A null breakdown stands for "no valid blocks yet" and drives both the summary text and
        // whether the list is filled.
        BlockBreakdown breakdown = object.hasValidBlocks() ? BlockBreakdown.compute(object.blocks(), object.blocks().atlas()) : null;

        String summary = breakdown == null
                ? "Computing…"
                : "Unique blocks: " + breakdown.uniqueCount() + ", Total blocks: " + breakdown.totalCount();

        SettingItem.Columns columns = SettingItem.columns(x, width);

        int leftY = y;
        StringWidget title = new StringWidget(x, leftY, columns.leftWidth(), fieldHeight,
                Component.literal("§nBlock Breakdown"), font);
        title.setTooltip(Tooltip.create(Component.literal("Every block this object would place, most-used first. Edit the palette to drop one.")));
        register.accept(title);
        leftY += fieldHeight + gap;
        register.accept(new StringWidget(x, leftY, columns.leftWidth(), fieldHeight, Component.literal("§7" + summary), font));
        leftY += fieldHeight;

        // The list height is fixed at six rows whatever the entry count, e.g. a rowHeight of 20
        // gives 120.
        int listHeight = VISIBLE_ROWS * rowHeight;
        BlockBreakdownListWidget list = new BlockBreakdownListWidget(
                font, columns.rightX(), y, columns.rightWidth(), listHeight);
        if (breakdown != null) {
            list.setEntries(breakdown.perBlock());
        }
        register.accept(list);

        // With fieldHeight 20, gap 4 and rowHeight 20, the left column is 20+4+20=44 and the list
        // is 120. The content is 120 tall, so the method returns y+128.
        int contentHeight = Math.max(leftY - y, listHeight);
        return y + contentHeight + gap * 2;
    }
}
