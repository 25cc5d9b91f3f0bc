/*
 * Packs a flat list of image paths into rows of square cells inside a scrolling list and reports
 * clicks as the new selected path. Construction, resizes and filter edits all rebuild the rows
 * from scratch, and the column count follows the current width. Each draw asks ImageThumbnailCache
 * for a thumbnail and shows a placeholder fill until one is ready. Clicks and drawing share
 * selectedPath, which rebuilding leaves untouched.
 */
package pribevo.ots.client.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;

/**
 * A scrolling grid of image thumbnails that selects a single image path. It is always
 * single-select: clicking a thumbnail selects it, and selection is never cleared by clicking an
 * already-selected thumbnail.
 */
public final class ImagePickerGridWidget extends ObjectSelectionList<ImagePickerGridWidget.Row> {
    private static final int CELL_SIZE = 48;
    private static final int CELL_GAP = 6;
    private static final int BORDER = 2;
    private static final int PLACEHOLDER_COLOR = 0xFF404040;
    private static final int SELECTED_COLOR = 0xFF33AAFF;

    private final List<String> allPaths = new ArrayList<>();
    private final Consumer<Optional<String>> onSelectionChanged;
    private String filter = "";
    private String selectedPath;

    public ImagePickerGridWidget(
        Minecraft client,
        int width,
        int height,
        int y,
        Collection<String> paths,
        String initialSelection,
        Consumer<Optional<String>> onSelectionChanged
    ) {
        // The row height of 54 is one cell plus one gap, so each row has a 3-pixel margin above
        // and below its cells.
        super(client, width, height, y, CELL_SIZE + CELL_GAP);
        this.onSelectionChanged = onSelectionChanged;
        // The initial selection is kept even if it is not in paths, and it is not reported through
        // onSelectionChanged.
        selectedPath = initialSelection;
        allPaths.addAll(paths);
        rebuild();
    }

    @Override
    public void updateSizeAndPosition(int width, int height, int x, int y) {
        super.updateSizeAndPosition(width, height, x, y);
        // The width decides how many cells fit in a row, so rows are re-packed after every resize.
        rebuild();
    }

    public void setFilter(String filter) {
        // Both the filter and each path are lowercased in the root locale, so the substring match
        // ignores case.
        this.filter = filter.toLowerCase(Locale.ROOT);
        rebuild();
    }

    @Override
    public int getRowWidth() {
        return getWidth() - CELL_GAP;
    }

    private int columns() {
        // n cells take n*54-6 pixels, so adding one gap to the row width makes the division exact;
        // for example, width 200 gives a row width of 194 and (194+6)/54 = 3 columns. The minimum
        // of 1 keeps a narrow list from making rows that never fill.
        return Math.max(1, (getRowWidth() + CELL_GAP) / (CELL_SIZE + CELL_GAP));
    }

    private void rebuild() {
        clearEntries();
        List<String> visible = filter.isEmpty()
            ? allPaths
            : allPaths.stream().filter(p -> p.toLowerCase(Locale.ROOT).contains(filter)).toList();
        int columns = columns();
        Row current = null;
        for (String path : visible) {
            // A new row starts when there is none yet or the current row already has one path per
            // column.
            if (current == null || current.paths.size() >= columns) {
                current = new Row();
                addEntry(current);
            }
            current.paths.add(path);
        }
    }

    public final class Row extends ObjectSelectionList.Entry<Row> {
        private final List<String> paths = new ArrayList<>();

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partial) {
            int cellY = getY() + CELL_GAP / 2;
            for (int i = 0; i < paths.size(); i++) {
                drawCell(graphics, paths.get(i), getContentX() + i * (CELL_SIZE + CELL_GAP), cellY);
            }
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // The x offset is divided by the cell pitch, so a click in the gap right of a cell
            // counts as that cell; for example, an offset of 120 gives 120/54 = 2.2, which is
            // index 2.
            int index = (int) ((event.x() - getContentX()) / (double) (CELL_SIZE + CELL_GAP));
            if (index < 0 || index >= paths.size()) {
                return false;
            }
            String path = paths.get(index);
            selectedPath = path; // a picker is always single-select, so this never deselects
            onSelectionChanged.accept(Optional.of(path));
            return true;
        }

        @Override
        public Component getNarration() {
            return Component.literal(String.join(", ", paths));
        }
    }

    private void drawCell(GuiGraphicsExtractor graphics, String path, int cellX, int cellY) {
        graphics.fill(cellX, cellY, cellX + CELL_SIZE, cellY + CELL_SIZE, PLACEHOLDER_COLOR);

        // On a miss, request starts a background load and returns empty, so a later redraw picks
        // up the texture.
        ImageThumbnailCache.request(path).ifPresent(thumbnail -> drawThumbnail(graphics, thumbnail, cellX, cellY));

        // The border is drawn after the thumbnail so it sits on top, as four strips each BORDER
        // pixels thick.
        if (path.equals(selectedPath)) {
            graphics.fill(cellX, cellY, cellX + CELL_SIZE, cellY + BORDER, SELECTED_COLOR);
            graphics.fill(cellX, cellY + CELL_SIZE - BORDER, cellX + CELL_SIZE, cellY + CELL_SIZE, SELECTED_COLOR);
            graphics.fill(cellX, cellY, cellX + BORDER, cellY + CELL_SIZE, SELECTED_COLOR);
            graphics.fill(cellX + CELL_SIZE - BORDER, cellY, cellX + CELL_SIZE, cellY + CELL_SIZE, SELECTED_COLOR);
        }
    }

    private void drawThumbnail(GuiGraphicsExtractor graphics, ImageThumbnailCache.Thumbnail thumbnail, int cellX, int cellY) {
        // Fit the image into the cell without distorting it, centering the inscribed rectangle.
        float aspect = thumbnail.width() / (float) thumbnail.height();
        // The image is scaled so its longer side fills the cell; for example, a 200x100 image has
        // an aspect of 2 and is drawn at 48x24, offset 12 pixels down.
        int drawWidth = aspect >= 1 ? CELL_SIZE : Math.round(CELL_SIZE * aspect);
        int drawHeight = aspect >= 1 ? Math.round(CELL_SIZE / aspect) : CELL_SIZE;
        int drawX = cellX + (CELL_SIZE - drawWidth) / 2;
        int drawY = cellY + (CELL_SIZE - drawHeight) / 2;
        graphics.blit(
            RenderPipelines.GUI_TEXTURED,
            thumbnail.identifier(),
            drawX, drawY,
            0.0F, 0.0F,
            drawWidth, drawHeight,
            thumbnail.width(), thumbnail.height(),
            thumbnail.width(), thumbnail.height(),
            -1
        );
    }
}
