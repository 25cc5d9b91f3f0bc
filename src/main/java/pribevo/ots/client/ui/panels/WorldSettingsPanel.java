/*
 * Lays out the Paste button with a right-aligned Undo button on the same row, then a status line,
 * and returns the y below that line. Paste is enabled only when the object isn't busy, the server
 * channel is available and valid blocks exist. Undo is enabled only when the object isn't busy and
 * was applied with a known session id. The paste label, tooltip and status text come from the same
 * conditions, with server availability checked before readiness.
 */
package pribevo.ots.client.ui.panels;

import java.util.function.Consumer;

import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.client.ui.ApplyAction;
import pribevo.ots.client.ui.ApplyChannel;
import pribevo.ots.client.ui.PasteSummary;
import pribevo.ots.client.ui.UndoAction;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The world settings section: the Paste and Undo buttons, plus a status line beneath them.
 */
public final class WorldSettingsPanel {

    /**
     * Undo is sized to its text plus this padding, so a 22-pixel-wide "Undo" makes a 36-wide
     * button.
     */
    private static final int UNDO_PADDING = 14;

    private WorldSettingsPanel() {}

    public static int build(
        final Font font, final Screen screen, final SceneObject object,
        final int x, int y,
        final int width, final int fieldHeight, final int rowHeight, final int gap,
        final Consumer<AbstractWidget> register
    ) {
        final boolean busy     = object.isBusy();
        final boolean canApply = ApplyChannel.isAvailable();
        final boolean ready    = object.hasValidBlocks();

        // The summary exists only once blocks are ready. pasteTooltip and statusLine read it only
        // past their !ready checks.
        final PasteSummary summary = ready ? PasteSummary.of(object) : null;

        final int undoWidth = font.width("Undo") + UNDO_PADDING;
        final int undoX = x + width - undoWidth;
        // -1 means no session id is known. An applied object without one gets a disabled Undo and
        // the earlier-session tooltip.
        final boolean undoAvailable = object.isApplied() && object.appliedSessionId() != -1L;
        final Button undo = Button.builder(
                Component.literal("Undo"),
                btn -> UndoAction.run(object))
            .bounds(undoX, y, undoWidth, fieldHeight)
            .tooltip(Tooltip.create(
                Component.literal(object.isApplied() && !undoAvailable
                    ? "Undo isn't available for pastes from an earlier session."
                    : "Undo the last paste of this object into the world.")))
            .build();
        undo.active = !busy && undoAvailable;
        register.accept(undo);

        // Leaves two gaps before Undo. With width 300, undoWidth 36 and gap 4, Paste is 256 wide
        // and Undo starts at x + 264.
        final int pasteWidth = width - undoWidth - 2 * gap;
        final Button paste = Button.builder(
                Component.literal(pasteLabel(summary)),
                btn -> ApplyAction.run(screen, object))
            .bounds(x, y, pasteWidth, fieldHeight)
            .tooltip(Tooltip.create(
                Component.literal(pasteTooltip(canApply, ready, summary))))
            .build();
        paste.active = !busy && canApply && ready;
        register.accept(paste);
        // Moves the status line one row below the buttons.
        y += rowHeight;

        // Status line summarising the paste below the buttons.
        final String status = statusLine(canApply, ready, summary);
        register.accept(new StringWidget(
            x, y, width, fieldHeight, Component.literal(status), font
        ));
        // The status line takes fieldHeight, not a full rowHeight.
        return y + fieldHeight;
    }

    private static String pasteLabel(final PasteSummary summary) {
        return summary == null ? "Paste into World" : "Paste " + summary.blockCountLabel() + " blocks into World";
    }

    private static String pasteTooltip(final boolean canApply, final boolean ready, final PasteSummary summary) {
        // Server availability is checked first, so a missing channel is reported even while blocks
        // are still generating.
        if (!canApply) return "This server doesn't have ObjToSchematic installed, so blocks can't be placed on it.";
        if (!ready)    return "Waiting for this object's blocks to finish generating.";
        return "Places " + summary.blockCountLabel() + " blocks over " + summary.sizeLabel()
            + ". " + summary.pasteModeLabel() + ".";
    }

    private static String statusLine(final boolean canApply, final boolean ready, final PasteSummary summary) {
        // The leading § code is Minecraft's gray colour formatting code, used in all three status
        // strings.
        if (!canApply) return "\u00a77Server does not have OTS installed.";
        if (!ready)    return "\u00a77Generating blocks\u2026";
        return "\u00a77" + summary.sizeLabel() + " \u00b7 " + summary.pasteModeLabel();
    }
}
