package pribevo.ots.client.ui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;

import pribevo.ots.client.atlas.ClientBlockAtlas;
import pribevo.ots.client.atlas.PaletteEdits;
import pribevo.ots.client.atlas.PaletteLibrary;
import pribevo.ots.client.atlas.RuntimeAtlasBuilder;
import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.client.telemetry.Telemetry;
import pribevo.ots.core.block.BlockAtlas;
import pribevo.ots.core.block.PaletteSuppression;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/**
 * Dual-list editor for the per-object block palette. The left list shows
 * blocks that are EXCLUDED from the mapping search space; the right list
 * shows blocks that are INCLUDED in it. Selecting rows in one list and
 * pressing {@code >}/{@code <} moves them across. Done applies the
 * palette; Cancel discards the changes.
 *
 * <p>Each list owns a search field; {@code #tag} queries also open
 * {@link BlockTagSuggestions}. Below the included list, the palette library
 * (see {@link PaletteLibrary}) saves the current set under a name or
 * replaces/extends it with one saved earlier.
 */
public final class BlockPaletteScreen extends Screen {
    /**
     * Vertical layout, worked for a 300-pixel-high window: the lists end at 248 (height minus
     * BOTTOM_MARGIN). The library row spans 252 to 268, and the action row spans 276 to 296. That
     * leaves GAP-sized breathing room between each band.
     */
    private static final int MARGIN = 10;
    private static final int TOP_Y = 56;
    private static final int TITLE_Y = 12;
    private static final int NOTICE_Y = 26;
    private static final int COLUMN_HEADING_Y = 42;
    private static final int BOTTOM_MARGIN = 52;
    private static final int LIBRARY_ROW_Y_FROM_BOTTOM = 48;
    private static final int ACTION_ROW_Y_FROM_BOTTOM = 24;
    private static final int SEARCH_HEIGHT = 18;
    private static final int SEARCH_MAX_LENGTH = 64;
    private static final int SELECT_BUTTON_HEIGHT = 16;
    private static final int LIBRARY_BUTTON_HEIGHT = 16;
    private static final int MIDDLE_GAP = 56;
    private static final int BUTTON_HEIGHT = 20;
    private static final int MOVE_BUTTON_WIDTH = 40;
    private static final int LINE_HEIGHT = 12;
    private static final int GAP = 4;

    /**
     * Toast id for palette messages. One shared id makes a new palette toast
     * replace the previous one instead of stacking a fresh one per message.
     */
    private static final SystemToast.SystemToastId PALETTE_TOAST = new SystemToast.SystemToastId();

    /** Shows or updates the palette toast. */
    static void paletteToast(Minecraft client, String title, String message) {
        SystemToast.addOrUpdate(
                client.gui.toastManager(),
                PALETTE_TOAST,
                Component.literal(title),
                Component.literal(message));
    }

    private final Screen parent;
    private final SceneObject object;
    /**
     * The working copy of the palette. LinkedHashSet keeps the first-seen order and drops
     * duplicate names, so extending with a loaded palette never lists a block twice.
     */
    private final Set<String> included = new LinkedHashSet<>();

    /** Resolved in {@link #init()}. */
    private ClientBlockAtlas atlas;
    private BlockNameListWidget availableList;
    private BlockNameListWidget includedList;
    private BlockTagSuggestions availableSuggestions;
    private BlockTagSuggestions includedSuggestions;
    /** Repainted in place by {@link #refreshHeadings()} rather than rebuilt. */
    private StringWidget availableHeading;
    private StringWidget includedHeading;
    private Button saveButton;
    private int atlasSize;

    public BlockPaletteScreen(Screen parent, SceneObject object) {
        super(Component.literal("ObjToSchematic: Block Palette"));
        this.parent = parent;
        this.object = object;
        // Edits land in this set only. The object's palette is written back only by done(), so
        // Cancel and Escape leave it as it was.
        this.included.addAll(object.blockifySettings().paletteBlockNames());
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        Component title = Component.literal("Block Palette: '" + object.name() + "'")
                .setStyle(Style.EMPTY.withBold(true));
        int titleWidth = font.width(title);
        addRenderableWidget(
                new StringWidget((width - titleWidth) / 2, TITLE_Y, titleWidth, LINE_HEIGHT, title, font));
        Component notice = Component.literal(PaletteNotice.text());
        int noticeWidth = font.width(notice);
        addRenderableWidget(
                new StringWidget((width - noticeWidth) / 2, NOTICE_Y, noticeWidth, LINE_HEIGHT, notice, font));

        // Re-read on every init(), which rebuildWidgets() also runs, so both lists are rebuilt
        // from the current atlas and from included.
        atlas = RuntimeAtlasBuilder.get();
        List<String> allNames = new ArrayList<>();
        // Ids start at 1, so id 0 is never listed. Ids with no name are skipped, so atlasSize
        // counts named blocks only.
        for (int id = 1; id < atlas.atlas().size(); id++) {
            atlas.atlas().getBlockName(id).ifPresent(allNames::add);
        }
        atlasSize = allNames.size();

        // An included name the atlas lacks still shows on the right, but never on the left.
        List<String> available = allNames.stream()
                .filter(name -> !included.contains(name))
                .toList();

        // For example, a 400-pixel-wide screen gives (400 - 20 - 56) / 2 = 162 pixels per column.
        int columnWidth = (width - MARGIN * 2 - MIDDLE_GAP) / 2;
        // The Select all/Deselect all row sits below the search boxes, and
        // the lists below that.
        int selectButtonsY = TOP_Y + SEARCH_HEIGHT + GAP;
        int listY = selectButtonsY + SELECT_BUTTON_HEIGHT + GAP;
        // The floor of 20 keeps the lists usable on very short windows, at the cost of overlapping
        // the rows below.
        int listHeight = Math.max(20, height - listY - BOTTOM_MARGIN);
        int leftX = MARGIN;
        int rightX = MARGIN + columnWidth + MIDDLE_GAP;

        availableHeading =
                new StringWidget(leftX, COLUMN_HEADING_Y, columnWidth, LINE_HEIGHT, Component.empty(), font);
        includedHeading =
                new StringWidget(rightX, COLUMN_HEADING_Y, columnWidth, LINE_HEIGHT, Component.empty(), font);
        addRenderableWidget(availableHeading);
        addRenderableWidget(includedHeading);

        availableList = new BlockNameListWidget(minecraft, font, columnWidth, listHeight, listY);
        availableList.setNames(available);
        availableList.updateSizeAndPosition(columnWidth, listHeight, leftX, listY);
        // This list must be filled before refreshSuppressed(), which reads its names.
        includedList = new BlockNameListWidget(minecraft, font, columnWidth, listHeight, listY);
        includedList.setNames(included);
        includedList.updateSizeAndPosition(columnWidth, listHeight, rightX, listY);

        // Mark the included blocks the suppression pass would drop.
        refreshSuppressed();

        availableSuggestions =
                addSearchColumn(leftX, columnWidth, listY, listHeight, "Search excluded blocks or #tag…", availableList);
        includedSuggestions =
                addSearchColumn(rightX, columnWidth, listY, listHeight, "Search included blocks or #tag…", includedList);
        addSelectButtons(leftX, selectButtonsY, columnWidth, availableList);
        addSelectButtons(rightX, selectButtonsY, columnWidth, includedList);

        // The lists are added after the search and select widgets, and the suggestion panels are
        // added after everything. Later widgets draw on top, so the panels cover the lists.
        addRenderableWidget(availableList);
        addRenderableWidget(includedList);

        addMoveButtons(leftX + columnWidth, listY + listHeight / 2);
        addLibraryButtons(rightX, columnWidth);
        addActionButtons();

        addRenderableWidget(availableSuggestions);
        addRenderableWidget(includedSuggestions);
        // Runs last, because it needs both lists and both headings built. Until then the headings
        // are empty.
        refreshHeadings();
    }

    /**
     * Adds a column's search box, above its list, and wires both through one
     * responder so typing updates the rows and the tag suggestions together.
     * Returns the suggestions, which the caller adds last so they draw above
     * both lists.
     */
    private BlockTagSuggestions addSearchColumn(
            int x, int columnWidth, int listY, int listHeight, String hint, BlockNameListWidget list) {
        EditBox search = new EditBox(font, x, TOP_Y, columnWidth, SEARCH_HEIGHT, Component.literal("Search"));
        search.setMaxLength(SEARCH_MAX_LENGTH);
        search.setHint(Component.literal(hint));
        // Picking a tag writes "#tag" into the box. The responder below then filters the list
        // exactly as if it had been typed.
        BlockTagSuggestions suggestions = new BlockTagSuggestions(
                font, x, listY, columnWidth, listHeight, search::setValue);
        // The list ignores the pointer wherever the open panel covers it, so hovering a suggestion
        // does not highlight the row beneath.
        list.setOcclusion(suggestions::isMouseOver);
        search.setResponder(text -> {
            list.setFilter(text);
            suggestions.update(text);
            refreshHeadings();
        });
        addRenderableWidget(search);
        return suggestions;
    }

    private void addMoveButtons(int columnRight, int middleY) {
        // This centres the buttons in the gap between the columns: (56 - 40) / 2 = 8 pixels in
        // from the left column's edge.
        int middleX = columnRight + (MIDDLE_GAP - MOVE_BUTTON_WIDTH) / 2;
        // The two buttons straddle middleY, leaving GAP / 2 = 2 pixels above and below it.
        addRenderableWidget(Button.builder(Component.literal(">"), (b) -> moveSelected(availableList, includedList))
                .bounds(middleX, middleY - BUTTON_HEIGHT - GAP / 2, MOVE_BUTTON_WIDTH, BUTTON_HEIGHT)
                .tooltip(Tooltip.create(
                        Component.literal("Include the blocks selected on the left, so this object may use them.")))
                .build());
        addRenderableWidget(Button.builder(Component.literal("<"), (b) -> moveSelected(includedList, availableList))
                .bounds(middleX, middleY + GAP / 2, MOVE_BUTTON_WIDTH, BUTTON_HEIGHT)
                .tooltip(Tooltip.create(
                        Component.literal("Exclude the blocks selected on the right, so this object stops using them.")))
                .build());
    }

    /**
     * The library row: Save and Load sit beneath the included column, where
     * the set they act on is shown.
     */
    private void addLibraryButtons(int x, int columnWidth) {
        int y = height - LIBRARY_ROW_Y_FROM_BOTTOM;
        int buttonWidth = (columnWidth - GAP) / 2;
        saveButton = Button.builder(Component.literal("Save…"), (b) -> openSave())
                .bounds(x, y, buttonWidth, LIBRARY_BUTTON_HEIGHT)
                .tooltip(Tooltip.create(Component.literal(
                        "Save the included blocks to ots/palettes/ under a name, to load onto other objects later.")))
                .build();
        // An empty palette cannot be saved. syncIncluded() keeps this flag current after every
        // move.
        saveButton.active = !included.isEmpty();
        addRenderableWidget(saveButton);
        addRenderableWidget(
                Button.builder(
                                Component.literal("Load…"),
                                (b) -> minecraft.gui.setScreen(new LoadPaletteScreen(this)))
                        .bounds(x + buttonWidth + GAP, y, columnWidth - buttonWidth - GAP, LIBRARY_BUTTON_HEIGHT)
                        .tooltip(Tooltip.create(
                                Component.literal("Replace or extend this palette with one you saved earlier.")))
                        .build());
    }

    private void addActionButtons() {
        int y = height - ACTION_ROW_Y_FROM_BOTTOM;
        // Two equal buttons with a double gap between them; the Cancel button ends exactly at
        // width - MARGIN. At width 400 each button is 186 wide, and Cancel starts at 204.
        int buttonWidth = (width - MARGIN * 2 - GAP * 2) / 2;
        addRenderableWidget(PrimaryButton.of(
                        MARGIN, y, buttonWidth, BUTTON_HEIGHT, "Done", this::done)
                .withTooltip("Apply this palette and rebuild the object's blocks."));
        addRenderableWidget(Button.builder(Component.literal("Cancel"), (b) -> this.onClose())
                .bounds(MARGIN + buttonWidth + GAP * 2, y, buttonWidth, BUTTON_HEIGHT)
                .tooltip(Tooltip.create(Component.literal("Discard these changes and keep the palette as it was.")))
                .build());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // An open panel overlaps a list, so it gets the first claim on the click. Focusing it and
        // marking the screen as dragging sends the following drag events to its scrollbar rather
        // than to the list.
        BlockTagSuggestions suggestions = suggestionsAt(event.x(), event.y());
        if (suggestions != null) {
            boolean handled = suggestions.mouseClicked(event, doubleClick);
            if (suggestions.isDraggingScrollbar()) {
                setFocused(suggestions);
                setDragging(true);
            }
            return handled;
        }
        // The click fell outside the open panel. Let it reach the rest of
        // the screen, but close without applying.
        availableSuggestions.hide();
        // Both panels are closed, because the click may land on either column.
        includedSuggestions.hide();
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling over an open panel moves the panel, not the list hidden beneath it.
        BlockTagSuggestions suggestions = suggestionsAt(mouseX, mouseY);
        return suggestions != null
                ? suggestions.mouseScrolled(mouseX, mouseY, scrollX, scrollY)
                : super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private BlockTagSuggestions suggestionsAt(double mouseX, double mouseY) {
        // The columns never overlap, so at most one panel can contain the point.
        for (BlockTagSuggestions suggestions : List.of(availableSuggestions, includedSuggestions)) {
            if (suggestions.isMouseOver(mouseX, mouseY)) {
                return suggestions;
            }
        }
        return null;
    }

    /** Repaints the column headings with their current counts. */
    private void refreshHeadings() {
        // §7 greys the counts and §r resets the style afterwards.
        availableHeading.setMessage(Component.literal("Excluded \u00a77(" + countLabel(availableList) + ")\u00a7r"));
        includedHeading.setMessage(Component.literal("Included \u00a77(" + countLabel(includedList)
                + " of " + atlasSize + " blocks)\u00a7r"));
    }

    private static String countLabel(BlockNameListWidget list) {
        int visible = list.visibleCount();
        int total = list.allNames().size();
        // For example, 3 rows visible out of 40 gives "3 of 40 shown". With no filter hiding rows
        // it is just "40".
        return visible == total ? String.valueOf(total) : visible + " of " + total + " shown";
    }

    /**
     * Select All / Deselect All sit above each column's list. They act on
     * the VISIBLE rows only, so a tag search makes "all" mean that tag.
     */
    private void addSelectButtons(int x, int y, int columnWidth, BlockNameListWidget list) {
        int buttonWidth = (columnWidth - GAP) / 2;
        addRenderableWidget(Button.builder(Component.literal("Select all"), (b) -> list.selectAllFiltered())
                .bounds(x, y, buttonWidth, SELECT_BUTTON_HEIGHT)
                .tooltip(Tooltip.create(Component.literal(
                        "Marks every row the search currently shows. With a #tag search, that is the whole tag.")))
                .build());
        addRenderableWidget(
                Button.builder(Component.literal("Deselect all"), (b) -> list.deselectAllFiltered())
                        .bounds(x + buttonWidth + GAP, y, columnWidth - buttonWidth - GAP, SELECT_BUTTON_HEIGHT)
                        .tooltip(Tooltip.create(Component.literal("Unmarks every row the search currently shows.")))
                        .build());
    }

    /**
     * Nothing changes when no rows are selected. Otherwise the order matters: add before remove,
     * then sync included from the right list, then recompute the suppression marks, and refresh
     * the counts last.
     */
    private void moveSelected(BlockNameListWidget from, BlockNameListWidget to) {
        Set<String> moving = from.selectedNames();
        if (moving.isEmpty()) {
            return;
        }
        to.addNames(moving);
        from.removeNames(moving);
        syncIncluded();
        refreshSuppressed();
        refreshHeadings();
    }

    /**
     * Applies a palette loaded from the library, replacing or extending the
     * included set, then rebuilds the widgets from it.
     */
    void applyLoadedPalette(PaletteLibrary.Loaded palette, boolean replace) {
        // Without replace, new names are appended after the existing ones in their loaded order.
        // Duplicates are dropped by the set.
        if (replace) {
            included.clear();
        }
        included.addAll(palette.blockNames());
        // This re-runs init(). Both lists, their selections and the search text start fresh from
        // included.
        rebuildWidgets();
    }

    /**
     * The set is rebuilt from every name in the right list, not only the visible ones, so a search
     * filter never drops hidden rows from the palette.
     */
    private void syncIncluded() {
        included.clear();
        included.addAll(includedList.allNames());
        saveButton.active = !included.isEmpty();
    }

    private void openSave() {
        // A snapshot, so changes made after opening the save screen are not included in what it
        // saves.
        minecraft.gui.setScreen(new SavePaletteScreen(this, List.copyOf(included), object.name()));
    }

    /**
     * Marks every included block that the suppression pass
     * ({@link PaletteSuppression}) would strip from the mapping search
     * space. Recomputed after every move. A block name absent from this
     * atlas is skipped.
     */
    private void refreshSuppressed() {
        BlockAtlas blockAtlas = atlas.atlas();
        List<Integer> ids = new ArrayList<>();
        for (String name : includedList.allNames()) {
            OptionalInt id = blockAtlas.getBlockId(name);
            if (id.isPresent()) {
                ids.add(id.getAsInt());
            }
        }
        // The threshold is this object's texture noise weight.
        Set<String> suppressed = new LinkedHashSet<>();
        for (int id : PaletteSuppression.at(blockAtlas, ids, object.blockifySettings().textureNoiseWeight())) {
            blockAtlas.getBlockName(id).ifPresent(suppressed::add);
        }
        includedList.setSuppressed(suppressed);
    }

    private void done() {
        // Re-syncs from the right list before anything is written.
        syncIncluded();
        // Count only; the palette's contents are not sent.
        Telemetry.emit("mod_palette_customise", Map.of("palette_size", included.size()));
        // The object receives its own list, detached from this screen's working set.
        PaletteEdits.setPalette(object, List.copyOf(included));
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void onClose() {
        // Escape and Cancel both land here, and neither writes anything back.
        minecraft.gui.setScreen(parent);
    }
}
