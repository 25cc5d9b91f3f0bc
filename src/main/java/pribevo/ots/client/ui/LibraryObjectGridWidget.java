package pribevo.ots.client.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * A scrolling grid of object tiles for the asset browser. Every object is a tile, packed into as
 * many columns as fit the row width. Each tile shows a square rendered icon above its name;
 * objects without an icon show a placeholder. Selection is tracked by path and survives rebuilds
 * (filter edits and resizes) as long as the object is still visible. Double-clicking the selected
 * tile activates it.
 */
public final class LibraryObjectGridWidget extends ObjectSelectionList<LibraryObjectGridWidget.Row> {
    /** Side length of a tile's icon, in GUI pixels. */
    private static final int TILE_SIZE = 96;
    /** Breathing room between the icon and the tile edge. */
    private static final int TILE_PADDING = 3;
    /** Gap between the icon and the name beneath it. */
    private static final int LABEL_GAP = 2;
    private static final int CELL_GAP = 6;
    private static final int BORDER = 1;
    private static final String ELLIPSIS = "\u2026";
    private static final int CELL_COLOR = 0xFF2A2A2A;
    private static final int HOVERED_COLOR = 0xFF3A3A3A;
    private static final int SELECTED_COLOR = 0xFF31AEC5;
    private static final int PLACEHOLDER_COLOR = 0x40FFFFFF;
    private static final int PLACEHOLDER_TEXT_COLOR = 0xFF7A7A7A;
    private static final String NO_PREVIEW_LABEL = "No preview";
    private static final int LABEL_COLOR = 0xFFE8E8E8;

    private final Font font;
    private final int cellWidth;
    private final int cellHeight;
    private final List<String> allPaths = new ArrayList<>();
    private final Consumer<Optional<String>> onSelectionChanged;
    private final Consumer<String> onActivated;

    private String filter = "";
    private String selectedPath;

    public LibraryObjectGridWidget(
        Minecraft client,
        Font font,
        int width,
        int height,
        int y,
        Collection<String> paths,
        String initialSelection,
        Consumer<Optional<String>> onSelectionChanged,
        Consumer<String> onActivated
    ) {
        // cellHeight is passed through the static helper because the instance fields are not yet
        // set when super runs.
        super(client, width, height, y, cellHeight(font) + CELL_GAP);
        this.font = font;
        // The cell is the icon plus padding on both sides: 96 + 2*3 = 102 pixels wide.
        this.cellWidth = TILE_SIZE + TILE_PADDING * 2;
        this.cellHeight = cellHeight(font);
        this.onSelectionChanged = onSelectionChanged;
        this.onActivated = onActivated;
        selectedPath = initialSelection;
        allPaths.addAll(paths);
        rebuild();
    }

    @Override
    public void updateSizeAndPosition(int width, int height, int x, int y) {
        super.updateSizeAndPosition(width, height, x, y);
        rebuild();
    }

    public void setFilter(String filter) {
        this.filter = filter.toLowerCase(Locale.ROOT);
        rebuild();
    }

    /** The selected object's path, or empty when nothing is selected. */
    public Optional<String> selectedPath() {
        return Optional.ofNullable(selectedPath);
    }

    @Override
    public int getRowWidth() {
        // Leave a small gutter between the scroll grabber and the right edge of the panel.
        return getWidth() - CELL_GAP;
    }

    private static int cellHeight(Font font) {
        return TILE_SIZE + TILE_PADDING * 2 + LABEL_GAP + font.lineHeight;
    }

    private int columns() {
        // Same n-cells-need-n-1-gaps sum as in the image picker: a 330 row width gives (330+6)/108
        // = 3 columns; never fewer than one.
        return Math.max(1, (getRowWidth() + CELL_GAP) / (cellWidth + CELL_GAP));
    }

    private void rebuild() {
        clearEntries();
        List<String> visible = filter.isEmpty()
            ? allPaths
            : allPaths.stream().filter(p -> p.toLowerCase(Locale.ROOT).contains(filter)).toList();
        int columns = columns();
        Row current = null;
        for (String path : visible) {
            if (current == null || current.paths.size() >= columns) {
                current = new Row();
                addEntry(current);
            }
            current.paths.add(path);
        }
        // Drop the selection when the object has left the visible set (filtered out or removed).
        if (selectedPath != null && !visible.contains(selectedPath)) {
            selectedPath = null;
            onSelectionChanged.accept(Optional.empty());
        }
    }

    public final class Row extends ObjectSelectionList.Entry<Row> {
        private final List<String> paths = new ArrayList<>();

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partial) {
            int cellY = getY() + CELL_GAP / 2;
            for (int i = 0; i < paths.size(); i++) {
                drawCell(graphics, paths.get(i), getContentX() + i * (cellWidth + CELL_GAP), cellY, mouseX, mouseY);
            }
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            String path = pathAt(event.x());
            if (path == null) {
                return false;
            }
            // A double-click only activates when the tile is already selected; a double-click on
            // some other tile just selects it.
            if (doubleClick && path.equals(selectedPath)) {
                onActivated.accept(path);
                return true;
            }
            selectedPath = path;
            onSelectionChanged.accept(Optional.of(path));
            return true;
        }

        /** The tile under {@code mouseX}, or {@code null} in the inter-tile gutter. */
        private String pathAt(double mouseX) {
            // The floor division gives a click left of the content a negative index, which the
            // range check rejects along with clicks past the last tile.
            int offset = (int) (mouseX - getContentX());
            int index = Math.floorDiv(offset, cellWidth + CELL_GAP);
            if (index < 0 || index >= paths.size()) {
                return null;
            }
            // The remainder past a tile's width is the gap to its right, which selects nothing.
            if (offset - index * (cellWidth + CELL_GAP) >= cellWidth) {
                return null;
            }
            return paths.get(index);
        }

        @Override
        public Component getNarration() {
            return Component.literal(String.join(", ", paths.stream().map(LibraryObjectGridWidget.this::label).toList()));
        }
    }

    /** The tile's name: the file name without its {@code .json} extension, ellipsized to fit the tile. */
    private String label(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        // The extension check ignores case, so "Tree.JSON" also shows as "Tree".
        if (name.toLowerCase(Locale.ROOT).endsWith(".json")) {
            name = name.substring(0, name.length() - ".json".length());
        }
        // The label is kept one gap narrower than the cell, leaving a margin on each side.
        int maxWidth = cellWidth - CELL_GAP;
        if (font.width(name) <= maxWidth) {
            return name;
        }
        // Room for the ellipsis is taken off first, so the cut name plus the ellipsis still fits.
        return font.plainSubstrByWidth(name, maxWidth - font.width(ELLIPSIS)) + ELLIPSIS;
    }

    private void drawCell(GuiGraphicsExtractor graphics, String path, int cellX, int cellY, int mouseX, int mouseY) {
        // Hover is worked out per tile here because the row's own hovered flag covers the whole
        // row.
        boolean hovered = mouseX >= cellX && mouseX < cellX + cellWidth
            && mouseY >= cellY && mouseY < cellY + cellHeight;
        graphics.fill(cellX, cellY, cellX + cellWidth, cellY + cellHeight, hovered ? HOVERED_COLOR : CELL_COLOR);

        drawThumbnail(graphics, path, cellX + TILE_PADDING, cellY + TILE_PADDING);

        String label = label(path);
        int labelX = cellX + (cellWidth - font.width(label)) / 2;
        graphics.text(font, label, labelX, cellY + TILE_PADDING + TILE_SIZE + LABEL_GAP, LABEL_COLOR);

        if (path.equals(selectedPath)) {
            drawBox(graphics, cellX, cellY, cellWidth, cellHeight, BORDER, SELECTED_COLOR);
        }
    }

    /** Draws the rendered icon, or a placeholder square labelled "No preview" when there is none. */
    private void drawThumbnail(GuiGraphicsExtractor graphics, String path, int x, int y) {
        Optional<Identifier> texture = LibraryThumbnails.texture(path);
        if (texture.isPresent()) {
            // Sample the whole texture.
            graphics.blit(texture.get(), x, y, x + TILE_SIZE, y + TILE_SIZE, 0.0F, 1.0F, 0.0F, 1.0F);
            return;
        }
        drawBox(graphics, x, y, TILE_SIZE, TILE_SIZE, BORDER, PLACEHOLDER_COLOR);
        String label = NO_PREVIEW_LABEL;
        int labelX = x + (TILE_SIZE - font.width(label)) / 2;
        int labelY = y + (TILE_SIZE - font.lineHeight) / 2;
        graphics.text(font, label, labelX, labelY, PLACEHOLDER_TEXT_COLOR);
    }

    /** A {@code thickness}-pixel rectangle outline. */
    private static void drawBox(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int thickness, int color) {
        graphics.fill(x, y, x + width, y + thickness, color);
        graphics.fill(x, y + height - thickness, x + width, y + height, color);
        // The side bars skip the top and bottom thickness so corners are not drawn twice, which
        // would darken them with the translucent placeholder colour.
        graphics.fill(x, y + thickness, x + thickness, y + height - thickness, color);
        graphics.fill(x + width - thickness, y + thickness, x + width, y + height - thickness, color);
    }
}
