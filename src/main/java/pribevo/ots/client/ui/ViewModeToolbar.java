package pribevo.ots.client.ui;

import java.util.function.Consumer;

import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.client.scene.ViewMode;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.network.chat.Component;

/**
 * The per-object "View" selector: at most three buttons choosing what the object's footprint
 * shows.
 */
public final class ViewModeToolbar {
    private static final int LABEL_WIDTH = 40;

    private ViewModeToolbar() {
    }

    /**
     * Builds the toolbar row at {@code y}, returning {@code y + rowHeight}.
     *
     * @param font host screen's font, for the static "View" label
     * @param object object whose view mode the buttons select
     * @param x left edge of the toolbar row
     * @param y top edge of the toolbar row
     * @param width full width available for the row
     * @param rowHeight height of every control in the row
     * @param gap vertical/horizontal padding between controls
     * @param onChange called after the object's view mode or translucency changes
     * @param register receives each created widget
     * @return the y just past the toolbar row
     */
    public static int build(Font font, SceneObject object, int x, int y, int width, int rowHeight, int gap,
                            Runnable onChange, Consumer<AbstractWidget> register) {
        register.accept(new StringWidget(x, y, LABEL_WIDTH, rowHeight, Component.literal("View"), font));
        int bx = x + LABEL_WIDTH + gap;
        int buttonsWidth = width - LABEL_WIDTH - gap;
        ViewMode effective = object.effectiveViewMode();
        boolean sourceAvailable = object.supportsSourceStage();
        // The source button only exists when the object supports a source stage, so the row splits
        // into two or three equal columns.
        int columns = sourceAvailable ? 3 : 2;
        // Integer division; e.g. buttonsWidth 156, gap 4, three columns gives 49 each, and any
        // remainder is left empty at the right.
        int columnWidth = (buttonsWidth - (columns - 1) * gap) / columns;

        int column = 0;
        if (sourceAvailable) {
            boolean splats = object.splats() != null;
            // The same MESH mode is labelled by what was imported: splats when present, otherwise
            // a mesh.
            String sourceLabel = splats ? "Splats" : "Mesh";
            register.accept(SelectableButton.of(bx, y, columnWidth, rowHeight, sourceLabel,
                            effective == ViewMode.MESH,
                            () -> select(object, ViewMode.MESH, onChange))
                    .withTooltip(splats
                            ? "Show the imported gaussian cloud, exactly as it came in."
                            : "Show the imported triangle mesh."));
            column++;
        }
        // Voxels takes column 0 or 1 depending on whether the source button was added.
        int voxelsX = bx + column * (columnWidth + gap);
        register.accept(SelectableButton.of(voxelsX, y, columnWidth, rowHeight, "Voxels",
                        effective == ViewMode.VOXELS,
                        () -> select(object, ViewMode.VOXELS, onChange))
                .withTooltip("Show the voxel grid the source was sampled into."));

        // Captured at build time; the reselect action toggles from this value, so the row must be
        // rebuilt via onChange before the next click.
        boolean translucent = object.translucentBlocks();
        register.accept(SelectableButton.cycling(voxelsX + columnWidth + gap, y,
                        columnWidth, rowHeight,
                        "Blocks: " + (translucent ? "Translucent" : "Opaque"),
                        effective == ViewMode.BLOCKS,
                        () -> select(object, ViewMode.BLOCKS, onChange),
                        // Click again to swap transparent / opaque
                        () -> {
                            // Only reached when BLOCKS is already the effective mode, since
                            // reselect runs only on the selected button.
                            object.setTranslucentBlocks(!translucent);
                            onChange.run();
                        })
                .withTooltip(effective == ViewMode.BLOCKS
                        ? "Click again to switch the ghost between opaque and translucent."
                        : "Show the matched Minecraft blocks, what an apply would place."));
        return y + rowHeight;
    }

    private static void select(SceneObject object, ViewMode mode, Runnable onChange) {
        object.setViewMode(mode);
        onChange.run();
    }
}
