/*
 * Lays out the mask stack for one scene object. Each mask gets a ModifierStackWidget row with
 * enable, move and remove actions, and a warning appears when the masks leave no voxels. Below
 * that is a Draw mask button, which shares its row with Clear all when masks exist. Every stack
 * change copies the current list, edits the copy and passes it to apply, which stores it, requests
 * a voxel regeneration and rebuilds the panel. Row actions capture a position rather than a mask,
 * so they act on whatever sits at that index in the stored list when clicked.
 */
package pribevo.ots.client.ui.panels;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import pribevo.ots.client.mask.MaskController;
import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.client.scene.SceneObjectPipeline;
import pribevo.ots.client.ui.ModifierStackWidget;
import pribevo.ots.core.mask.MaskOp;
import pribevo.ots.core.mask.SourceMask;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.network.chat.Component;

/** Mask-stack panel: the ordered list with its reorder arrows, plus enter-draw-mode and clear-all. */
public final class MaskPanel {

    private MaskPanel() {
    }

    /**
     * Adds the mask stack widgets for {@code object} starting at {@code y}, returns the y just below them.
     *
     * @param refreshPanel rebuilds the panel after a stack change, since this item's height depends on mask count
     */
    public static int build(Font font, SceneObject object, int x, int y, int width, int fieldHeight, int rowHeight,
            int gap, Runnable refreshPanel, Consumer<AbstractWidget> register) {
        boolean busy = object.isBusy();
        List<SourceMask> masks = object.masks();

        // With an empty stack a grey placeholder line takes the list's place.
        if (masks.isEmpty()) {
            register.accept(new StringWidget(x, y, width, fieldHeight,
                    Component.literal("§7No masks. The whole model is built."), font));
            y += fieldHeight + gap;
        }
        for (int i = 0; i < masks.size(); i++) {
            final int index = i;
            // The enabled supplier rereads the stored list on each call. Up is offered from the
            // second row on and down before the last, so with three masks only the middle row gets
            // both.
            y = ModifierStackWidget.build(font, x, y, width, fieldHeight, gap, busy,
                    (index + 1) + ". " + labelFor(masks.get(index).op()),
                    () -> object.masks().get(index).enabled(),
                    index > 0, index < masks.size() - 1,
                    () -> toggleEnabled(object, index, refreshPanel),
                    () -> moveMask(object, index, index - 1, refreshPanel),
                    () -> moveMask(object, index, index + 1, refreshPanel),
                    () -> removeMask(object, index, refreshPanel),
                    register);
        }

        // Masks present but no voxels left means the masks carved everything away.
        if (isFullyMasked(object)) {
            var notice = new MultiLineTextWidget(
                    Component.literal("§6All geometry is masked out. Invert or remove a subtract mask.§r"), font)
                    .setMaxWidth(width);
            notice.setX(x);
            notice.setY(y);
            register.accept(notice);
            y += notice.getHeight() + gap;
        }

        // Alone, Draw takes the full width. Beside Clear, Clear takes the remainder so odd widths
        // lose no pixel: width 101 and gap 4 give Draw 48 wide at x and Clear 49 wide at x+52.
        Button draw = Button.builder(Component.literal("Draw mask…"), b -> MaskController.enter())
                .bounds(x, y, masks.isEmpty() ? width : width / 2 - gap / 2, fieldHeight).build();
        // Drawing needs a source to draw on.
        draw.active = !busy && object.hasSource();
        register.accept(draw);
        if (!masks.isEmpty()) {
            Button clear = Button.builder(Component.literal("Clear all"), b -> clearMasks(object, refreshPanel))
                    .bounds(x + width / 2 + gap / 2, y, width - width / 2 - gap / 2, fieldHeight).build();
            clear.active = !busy;
            register.accept(clear);
        }
        // The button row advances by rowHeight rather than fieldHeight plus gap.
        y += rowHeight;
        return y;
    }

    private static boolean isFullyMasked(SceneObject object) {
        // All three conditions must hold, so with no masks an empty voxel set does not count as
        // masked out.
        return !object.masks().isEmpty() && object.hasValidVoxels() && object.voxels().voxels().isEmpty();
    }

    private static String labelFor(MaskOp op) {
        // Every op other than ADD is labelled Subtract.
        return op == MaskOp.ADD ? "Add" : "Subtract";
    }

    private static void toggleEnabled(SceneObject object, int index, Runnable refreshPanel) {
        // Edits a copy, so the stored list changes only when apply calls setMasks.
        List<SourceMask> masks = new ArrayList<>(object.masks());
        SourceMask mask = masks.get(index);
        masks.set(index, mask.withEnabled(!mask.enabled()));
        apply(object, masks, refreshPanel);
    }

    private static void moveMask(SceneObject object, int from, int to, Runnable refreshPanel) {
        List<SourceMask> masks = new ArrayList<>(object.masks());
        // A target outside the list leaves it unchanged. Moving the first mask up gives to = -1.
        if (to < 0 || to >= masks.size()) {
            return;
        }
        // Remove then insert swaps neighbours: moving index 1 to 2 in [A, B, C] gives [A, C] and
        // then [A, C, B].
        masks.add(to, masks.remove(from));
        apply(object, masks, refreshPanel);
    }

    private static void removeMask(SceneObject object, int index, Runnable refreshPanel) {
        List<SourceMask> masks = new ArrayList<>(object.masks());
        masks.remove(index);
        apply(object, masks, refreshPanel);
    }

    private static void clearMasks(SceneObject object, Runnable refreshPanel) {
        apply(object, List.of(), refreshPanel);
    }

    /** Stores the new stack, requests a voxel regeneration and rebuilds the panel. */
    private static void apply(SceneObject object, List<SourceMask> masks, Runnable refreshPanel) {
        object.setMasks(masks);
        SceneObjectPipeline.requestVoxelRegen(object);
        refreshPanel.run();
    }
}
