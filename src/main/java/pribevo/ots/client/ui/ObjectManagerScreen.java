package pribevo.ots.client.ui;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import pribevo.ots.Ots;
import pribevo.ots.client.api.AiGenerationTracker;
import pribevo.ots.client.gizmo.GizmoController;
import pribevo.ots.client.io.ImportFolder;
import pribevo.ots.client.io.ObjectsFolder;
import pribevo.ots.client.mask.MaskController;
import pribevo.ots.client.scene.ObjectSpawner;
import pribevo.ots.client.scene.OtsClientState;
import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.client.scene.SceneObjectDuplicator;
import pribevo.ots.client.scene.persist.ObjectLibrary;
import pribevo.ots.client.ui.panels.AiPanel;
import pribevo.ots.client.ui.panels.BlockSettingsPanel;
import pribevo.ots.client.ui.panels.GlobalSettingsPanel;
import pribevo.ots.client.ui.panels.ImportSettingsPanel;
import pribevo.ots.client.ui.panels.MaskPanel;
import pribevo.ots.client.ui.panels.SeedSettingsPanel;
import pribevo.ots.client.ui.panels.VoxelSettingsPanel;
import pribevo.ots.client.ui.panels.WorldSettingsPanel;
import pribevo.ots.client.worker.OtsWorkers;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Util;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * The object manager screen: a two-panel layout with the object list and its mode buttons on the left,
 * and the selected object's settings (or the current mode's panel) on the right, under a menubar.
 */
public final class ObjectManagerScreen extends Screen {

    /** Left (object list) panel width as a fraction of the screen. */
    private static final float LEFT_WIDTH_FRACTION = 0.30F;
    /**
     * Outer margin around the whole layout. The list's x and the right panel's end are both inset
     * by it.
     */
    private static final int MARGIN = 10;
    /** Gap between the left (object list) and right (settings) panels. */
    private static final int COLUMN_GAP = 12;
    /**
     * The menubar band runs from y 10 to 28. TOP_Y leaves a 12-pixel gap below it, so 10 + 18 + 12
     * = 40.
     */
    private static final int MENUBAR_Y = 10;
    private static final int MENUBAR_HEIGHT = 18;
    private static final int TOP_Y = 40;
    private static final int BOTTOM_MARGIN = 10;
    /**
     * Row pitch is one field plus one gap: 18 + 4 = 22. The object list starts one row below the
     * mode buttons for this reason.
     */
    private static final int ROW_HEIGHT = 22;
    private static final int FIELD_HEIGHT = 18;
    private static final int GAP = 4;
    private static final int HEADING_TOP_PADDING = 4;
    private static final int SECTION_TOP_PADDING = 16;
    private static final int PANEL_PADDING = 4;
    private static final int SCROLLBAR_PADDING = 10;
    private static final int INLINE_LABEL_WIDTH = 40;
    /** Width cap for the global settings block so its rows don't stretch across a wide screen. */
    private static final int SETTINGS_CONTENT_MAX_WIDTH = 420;
    private static final int EMPTY_STATE_TEXT_WIDTH = 320;
    private static final int EMPTY_STATE_BUTTON_WIDTH = 130;
    /**
     * One shared id, so a new library toast replaces the one on screen through addOrUpdate instead
     * of stacking beside it.
     */
    private static final SystemToast.SystemToastId LIBRARY_TOAST = new SystemToast.SystemToastId();

    /** Right-panel widgets, rebuilt on every right-panel refresh. */
    private final List<AbstractWidget> rightPanelWidgets = new ArrayList<>();
    /** Left-panel mode buttons (the object list itself is kept separately). */
    private final List<AbstractWidget> leftPanelWidgets = new ArrayList<>();
    /** The menubar widgets, rebuilt together when a submenu opens or closes. */
    private final List<AbstractWidget> menubarWidgets = new ArrayList<>();

    /**
     * Built on the first init and then kept. Later inits re-register and resize the same instance.
     */
    private ObjectListWidget objectList;
    /** The right panel's settings scroll area for the current build, or {@code null} when the current
     * panel has none. Lets {@link #openOverlay} find a dropdown opened inside it. */
    private ScrollableSettingsPanel scroll;
    /** The settings panel's scroll position, carried across rebuilds so a setting change doesn't snap
     * the panel back to the top. Saved just before the old scroll area is dropped. */
    private double savedSettingsScroll;

    /**
     * The screen opens on the selected object's settings.
     */
    private RightPanelMode mode = RightPanelMode.OBJECT_SETTINGS;
    /** The Generate-with-AI panel's form state, held here so it survives right-panel rebuilds. */
    private final AiPanelState aiState = new AiPanelState();
    /** A model just uploaded in the import browser, queued to be selected the next time
     * {@link #buildImportBrowser} builds its listing — consumed there, so it survives only one rebuild. */
    private String pendingImportSelection;
    /** The object a relink is re-pointing, or {@code null} while the browser is open on an ordinary
     * import. Set by {@link #enterRelinkBrowser}; {@link #importSelectedModel} then relinks that object
     * onto the chosen model instead of importing a new one. */
    private Integer relinkTargetId;
    /** The import browser's active tab, kept here so it survives the browser's own rebuilds. */
    private ImportBrowserTab importTab = ImportBrowserTab.MODELS;
    /** The menubar's "Links" submenu open state, kept across menubar rebuilds. */
    private boolean linksMenuOpen;
    /** The menubar's "Account" submenu open state, kept the same way across menubar rebuilds. */
    private boolean accountMenuOpen;

    public ObjectManagerScreen() {
        super(Component.literal("ObjToSchematic: Objects"));
    }

    @Override
    public boolean isPauseScreen() {
        // Opening the manager doesn't pause the game.
        return false;
    }

    @Override
    public void removed() {
        // Leaving the screen ends the AI panel's active state and frees the thumbnail textures.
        AiGenerationTracker.setScreenActive(false);
        LibraryThumbnails.releaseAll();
        SceneThumbnails.releaseAll();
        super.removed();
    }

    /** The right panel's current mode. */
    public RightPanelMode rightPanelMode() {
        return mode;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // With a dropdown open, a click outside it just dismisses it — it must not fall through to the
        // widgets underneath.
        Optional<OverlayWidget> overlay = openOverlay();
        // Returning true consumes the click, so nothing under the dropdown reacts to the same
        // press.
        if (overlay.isPresent() && !overlay.get().isOverlayHit(event.x(), event.y())) {
            overlay.get().closeOverlay();
            return true;
        }

        return super.mouseClicked(event, doubleClick);
    }

    /** The dropdown currently open anywhere on the screen (a menubar one wins; a panel one otherwise). */
    private Optional<OverlayWidget> openOverlay() {
        // Menubar dropdowns are checked first. If one is open, a dropdown inside the settings
        // scroll area is not considered.
        for (AbstractWidget widget : menubarWidgets) {
            if (widget instanceof OverlayWidget open && open.isOverlayOpen()) {
                return Optional.of(open);
            }
        }
        return scroll == null ? Optional.empty() : scroll.openOverlay();
    }

    /**
     * The screen has already dropped all its widgets before init runs. The tracking lists here
     * only need clearing, not removing.
     */
    @Override
    protected void init() {
        // Everything is rebuilt on each init, including after a resize.
        refreshMenubar();
        // Keep the old scroll position before the old scroll area is dropped.
        if (scroll != null) {
            savedSettingsScroll = scroll.scrollAmount();
            scroll = null;
        }
        // No removeWidget is needed here, unlike refreshRightPanel, because the screen's widgets
        // are already gone.
        rightPanelWidgets.clear();
        if (mode != RightPanelMode.SETTINGS) {
            // The object list is built once and re-registered and resized on later inits. The Settings
            // mode hides the entire left panel instead.
            int leftWidth = Math.round(width * LEFT_WIDTH_FRACTION);
            int listY = TOP_Y + ROW_HEIGHT;
            // The list fills from below the mode buttons to the bottom margin. For example, 300 -
            // 62 - 10 = 228.
            int listHeight = height - listY - BOTTOM_MARGIN;
            if (objectList == null) {
                // The list's row icons call back into this screen to duplicate, save or delete an
                // object.
                ObjectListWidget.ObjectActions actions = new ObjectListWidget.ObjectActions(
                        this::duplicateSelected, this::saveToLibrary, this::deleteSelected);
                objectList = new ObjectListWidget(minecraft, font, leftWidth, listHeight, listY,
                        this::onObjectSelected, actions);
            }
            // Called on every init, so a resize moves the list. The constructor's size only
            // applies to the first build.
            objectList.updateSizeAndPosition(leftWidth, listHeight, MARGIN, listY);
            addRenderableWidget(objectList);
            buildLeftPanel(leftWidth);
        } else {
            // In Settings mode the list is not registered, and the mode buttons are dropped with
            // it.
            leftPanelWidgets.clear();
        }

        buildPanelForMode();
    }

    private void buildPanelForMode() {
        // The Settings mode hides the left panel, so the right panel takes the whole width between
        // the margins.
        if (mode == RightPanelMode.SETTINGS) {
            buildRightPanel(MARGIN, TOP_Y, width - 2 * MARGIN);
            return;
        }

        // This must use the same width as the left column in init, or the panels would overlap or
        // leave a gap.
        int leftWidth = Math.round(width * LEFT_WIDTH_FRACTION);
        int rightX = MARGIN + leftWidth + COLUMN_GAP;
        // For example, with a 400-wide screen: the right panel starts at 10 + 120 + 12 = 142 and
        // is 400 - 142 - 10 = 248 wide.
        buildRightPanel(rightX, TOP_Y, width - rightX - MARGIN);
    }

    /** Rebuild the menubar, carrying the open/closed state of both submenus across its own rebuilds. */
    public void refreshMenubar() {
        // The old menubar widgets are removed first, so a rebuild doesn't leave duplicates
        // registered.
        for (AbstractWidget widget : menubarWidgets) {
            removeWidget(widget);
        }
        menubarWidgets.clear();
        // The menubar receives refreshMenubar itself, so it can rebuild after its own state
        // changes.
        MenubarPanel.build(font, MARGIN, MENUBAR_Y, width - 2 * MARGIN, MENUBAR_HEIGHT, PANEL_PADDING,
                this::refreshMenubar, () -> setMode(RightPanelMode.SETTINGS), linksMenuOpen,
                this::toggleLinksMenu, accountMenuOpen, this::toggleAccountMenu, this::addMenubar);
    }

    /** Open or close the "Links" submenu (closing the Account submenu — only one is open at a time). */
    private void toggleLinksMenu() {
        linksMenuOpen = !linksMenuOpen;
        accountMenuOpen = false;
        refreshMenubar();
    }

    /** Open or close the "Account" submenu (closing the Links submenu — only one is open at a time). */
    private void toggleAccountMenu() {
        accountMenuOpen = !accountMenuOpen;
        linksMenuOpen = false;
        refreshMenubar();
    }

    /** Refresh the object list's rows in place. */
    public void refreshObjectList() {
        if (objectList != null) {
            objectList.refresh();
        }
    }

    /**
     * Picking an object abandons any pending relink. The left panel is rebuilt only when the mode
     * changes, so the mode buttons lose their highlight.
     */
    private void onObjectSelected() {
        relinkTargetId = null;
        if (mode != RightPanelMode.OBJECT_SETTINGS) {
            mode = RightPanelMode.OBJECT_SETTINGS;
            buildLeftPanel(Math.round(width * LEFT_WIDTH_FRACTION));
        }
        refreshRightPanel();
        // A new object's settings shouldn't open scrolled wherever the previous selection left off.
        if (scroll != null) {
            // This runs after the rebuild, which restored the saved scroll, so it overrides that
            // value for the new selection.
            scroll.setScrollAmount(0);
        }
    }

    /** Rebuild the right panel for the current mode and selection, refreshing the object list and
     * keeping a focused text field focused across the rebuild. */
    public void refreshRightPanel() {
        // Captured before removal, while the focused widget is still one of the right panel's
        // fields.
        EditBoxFocus focusedBox = captureFocusedEditBox();
        for (AbstractWidget widget : rightPanelWidgets) {
            removeWidget(widget);
        }
        rightPanelWidgets.clear();
        // Capture the scroll position before the old area is dropped; the new one applies it.
        if (scroll != null) {
            savedSettingsScroll = scroll.scrollAmount();
            scroll = null;
        }
        // The list rows are refreshed too, so names or states edited in the panel show up in the
        // list.
        refreshObjectList();
        buildPanelForMode();
        // Restored only after the new widgets exist, since the match is made against the rebuilt
        // fields.
        restoreFocusedEditBox(focusedBox);
    }

    /**
     * A field is identified by its message, its position among fields with that same message, and
     * the caret offset.
     */
    private record EditBoxFocus(String label, int index, int cursor) {}

    /** The focused text field and its cursor, if it is one of the right panel's widgets. */
    private EditBoxFocus captureFocusedEditBox() {
        // A field in the settings scroll area is focused through the area.
        GuiEventListener focused = scroll != null && getFocused() == scroll ? scroll.getFocused() : getFocused();
        List<EditBox> boxes = editBoxes();
        // Only right-panel fields count. A focused field anywhere else is not carried across, and
        // null is returned.
        if (focused instanceof EditBox box && boxes.contains(box)) {
            String label = box.getMessage().getString();
            // For example, the second of two fields labelled "Colour" is stored as index 1.
            return new EditBoxFocus(label, sameLabel(boxes, label).indexOf(box), box.getCursorPosition());
        }
        return null;
    }

    private void restoreFocusedEditBox(EditBoxFocus focus) {
        if (focus == null) {
            return;
        }
        // The rebuilt widgets are freshly constructed, so identity can't be matched — the field's
        // message can, and its place among the fields of that message ("Colour", or none at all).
        List<EditBox> boxes = sameLabel(editBoxes(), focus.label());
        // If the rebuilt panel has fewer fields with this message, focus is simply dropped.
        if (focus.index() < boxes.size()) {
            EditBox box = boxes.get(focus.index());
            // A field inside the scroll area needs the area focused first, then the field inside
            // it. Otherwise key input would not reach the field.
            if (scroll != null && scroll.children().contains(box)) {
                setFocused(scroll);
                scroll.setFocused(box);
            } else {
                setFocused(box);
            }
            // The caret is clamped to the new value. For example, a caret at 12 in a value that is
            // now 5 long moves to 5.
            box.moveCursorTo(Math.min(focus.cursor(), box.getValue().length()), false);
        }
    }

    /** The right panel's text fields, those in the settings scroll area included, in build order. */
    private List<EditBox> editBoxes() {
        // Direct panel widgets come first, then the scroll area's children. Index matching relies
        // on this order being the same on every build.
        List<GuiEventListener> widgets = new ArrayList<>(rightPanelWidgets);
        if (scroll != null) {
            widgets.addAll(scroll.children());
        }
        return widgets.stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).toList();
    }

    private static List<EditBox> sameLabel(List<EditBox> boxes, String label) {
        return boxes.stream().filter(box -> box.getMessage().getString().equals(label)).toList();
    }

    /**
     * The two mode buttons above the object list — "Import a model" and "Generate with AI" — each
     * switching the right panel into its own mode.
     */
    private void buildLeftPanel(int leftWidth) {
        // Removed before rebuilding, so repeated calls don't stack buttons.
        for (AbstractWidget widget : leftPanelWidgets) {
            removeWidget(widget);
        }
        leftPanelWidgets.clear();

        // Odd widths give the remainder to the second button. For example, a 121-pixel column
        // gives buttons of 58 and 59.
        int buttonWidth = (leftWidth - GAP) / 2;
        // Both callbacks go to setMode with the same target. A press on the already active button
        // therefore toggles back to the object settings.
        addLeft(SelectableButton.cycling(MARGIN, TOP_Y, buttonWidth, FIELD_HEIGHT, "Import a model",
                mode == RightPanelMode.IMPORT,
                () -> setMode(RightPanelMode.IMPORT), () -> setMode(RightPanelMode.IMPORT))
                .withTooltip("Add an object from a model in ots/models/, or one saved to ots/objects/."));
        addLeft(SelectableButton.cycling(MARGIN + buttonWidth + GAP, TOP_Y, leftWidth - buttonWidth - GAP,
                FIELD_HEIGHT, "Generate with AI", mode == RightPanelMode.AI,
                () -> setMode(RightPanelMode.AI), () -> setMode(RightPanelMode.AI))
                .withTooltip("Generate a new object from a text or image prompt."));
    }

    /**
     * A mode button toggles its own panel (a second press returns to the object settings). Modes that
     * clear the selection deselect the current object.
     */
    private void setMode(RightPanelMode target) {
        // Any mode switch cancels a pending relink.
        relinkTargetId = null;
        mode = mode == target ? RightPanelMode.OBJECT_SETTINGS : target;
        // Modes that clear the selection also refresh the list rows, so the old selection's
        // highlight goes away.
        if (mode.clearsSelection()) {
            OtsClientState.deselect();
            refreshObjectList();
        }
        // A full rebuild runs init again. This is needed because Settings mode hides or shows the
        // whole left column.
        rebuildWidgets();
    }

    /**
     * Open the model-import browser on the Models tab, remembering {@code object} as the one being
     * re-pointed, so the browser's button relinks it via {@link #importSelectedModel}.
     */
    private void enterRelinkBrowser(SceneObject object) {
        // The fields are set directly rather than through setMode. setMode would clear the relink
        // target, could toggle away if the import browser is already open, and could deselect the
        // object.
        mode = RightPanelMode.IMPORT;
        // This must be set before the rebuild, so the browser hides its tabs and labels its button
        // "Relink".
        relinkTargetId = object.id();
        // Relinks only target model files, so the Models tab is forced.
        importTab = ImportBrowserTab.MODELS;
        buildLeftPanel(Math.round(width * LEFT_WIDTH_FRACTION));
        refreshRightPanel();
    }

    /**
     * The browser's import action: imports the chosen model as a new object, or relinks the object
     * being re-pointed onto it, then returns to the object settings.
     */
    private void importSelectedModel(String relativePath) {
        // The target is read and cleared first, so the panel rebuilt afterwards shows normal
        // object settings whichever branch runs.
        Integer targetId = relinkTargetId;
        relinkTargetId = null;
        mode = RightPanelMode.OBJECT_SETTINGS;
        buildLeftPanel(Math.round(width * LEFT_WIDTH_FRACTION));
        if (targetId != null) {
            // A relink: re-point the existing object at the chosen model rather than importing a new one.
            OtsClientState.getObject(targetId).ifPresent(object -> ObjectSpawner.relink(minecraft, object, relativePath));
        } else {
            ObjectSpawner.importFile(minecraft, relativePath);
        }
        refreshRightPanel();
    }

    /** The right panel: the mode panels (import/AI/settings), an empty state when nothing is selected,
     * a loading/load-failed placeholder, or the selected object's settings. */
    private void buildRightPanel(int x, int y, int width) {
        // Set on every build, so the tracker follows the mode even when the panel is rebuilt
        // without a mode change.
        AiGenerationTracker.setScreenActive(mode == RightPanelMode.AI);
        if (mode == RightPanelMode.IMPORT) {
            buildImportBrowser(x, y, width);
            return;
        }
        if (mode == RightPanelMode.AI) {
            buildAiPanel(x, y, width);
            return;
        }
        if (mode == RightPanelMode.SETTINGS) {
            buildSettingsPanel(x, y, width);
            return;
        }

        // Order of checks: the mode panels first, then no selection, then no source, then the full
        // settings.
        Optional<SceneObject> selected = OtsClientState.selected();
        if (selected.isEmpty()) {
            buildEmptyPanel(x, y, width);
            return;
        }

        SceneObject object = selected.get();
        if (!object.hasSource()) {
            buildSourcelessPanel(object, x, y, width);
            return;
        }

        // While the object is busy, its name field is read-only.
        boolean busy = object.isBusy();
        // The slice row joins the top section only while it applies to the object.
        boolean showSlice = SliceViewerToolbar.appliesTo(object);
        // Reserves two field rows (name and view mode) plus a gap. For example, without the slice
        // row: 2 * 18 + 4 = 40, so the section is 48 with padding.
        int topContentHeight = 2 * FIELD_HEIGHT + GAP + (showSlice ? GAP + SliceViewerToolbar.height(object, FIELD_HEIGHT, GAP) : 0);
        int topSectionHeight = topContentHeight + 2 * PANEL_PADDING;

        // The object's name field and view-mode rows, in their own panel above the settings.
        addRight(new PanelBackground(x, y, width, topSectionHeight));
        int contentX = x + PANEL_PADDING;
        int contentWidth = width - 2 * PANEL_PADDING;
        int cy = y + PANEL_PADDING;
        addRight(new StringWidget(contentX, cy, INLINE_LABEL_WIDTH, FIELD_HEIGHT, Component.literal("Name"), font));
        int nameX = contentX + INLINE_LABEL_WIDTH + GAP;
        EditBox nameBox = new EditBox(font, nameX, cy, (contentX + contentWidth) - nameX, FIELD_HEIGHT,
                Component.literal("Name"));
        nameBox.setValue(object.name());
        nameBox.setEditable(!busy);
        // The name changes on every keystroke, not only on commit.
        nameBox.setResponder(object::setName);
        if (object.sourcePath() != null) {
            nameBox.setTooltip(Tooltip.create(Component.literal("From ots/models/" + object.sourcePath())));
        }
        addRight(nameBox);

        cy += FIELD_HEIGHT + GAP;
        // The toolbar returns the y below its rows, so the slice row starts after it.
        cy = ViewModeToolbar.build(font, object, contentX, cy, contentWidth, FIELD_HEIGHT, GAP,
                this::refreshRightPanel, this::addRight);
        if (showSlice) {
            cy += GAP;
            SliceViewerToolbar.build(font, object, contentX, cy, contentWidth, FIELD_HEIGHT, GAP,
                    this::refreshRightPanel, this::addRight);
        }

        // The per-object settings, under the top panel and above the world panel.
        y += topSectionHeight + PANEL_PADDING;
        // The world panel: a fixed band ending at the screen's bottom margin.
        int worldSectionHeight = 48;
        // For example, with a 300-high screen the world band starts at 300 - 10 - 48 = 242, and
        // the scroll area ends at 238.
        int worldY = height - BOTTOM_MARGIN - worldSectionHeight;
        // The scroll area is built before the world section, so the world rows are registered
        // after it.
        buildSettingsScrollArea(object, x, y, width, worldY - PANEL_PADDING);
        buildWorldSection(object, x, worldY, width, worldSectionHeight);
    }

    /**
     * The no-selection empty state: a heading, a short explanation (different when the scene has no
     * objects at all) and buttons to import or generate an object.
     */
    private void buildEmptyPanel(int x, int y, int width) {
        // The panel fills from its top down to the bottom margin.
        int panelHeight = (height - BOTTOM_MARGIN) - y;
        addRight(new PanelBackground(x, y, width, panelHeight));

        boolean sceneEmpty = OtsClientState.objects().isEmpty();
        Component heading = Component.literal(sceneEmpty ? "Nothing here yet" : "No object selected")
                .setStyle(Style.EMPTY.withBold(true));
        MultiLineTextWidget body = new MultiLineTextWidget(Component.literal(sceneEmpty
                ? "Import a model you already have, or generate one from a prompt. Everything you add stays in this world and comes back when you rejoin."
                : "Pick an object from the list on the left to edit it, or add another one."), font)
                .setMaxWidth(Math.min(width - 4 * PANEL_PADDING, EMPTY_STATE_TEXT_WIDTH))
                .setCentered(true);

        int buttonWidth = Math.min(EMPTY_STATE_BUTTON_WIDTH, width - 4 * PANEL_PADDING);
        int buttonsWidth = 2 * buttonWidth + GAP;
        // The 12-pixel spacing here must match the spacing used for buttonsY below, or the block's
        // vertical centring drifts.
        int blockHeight = font.lineHeight + GAP + body.getHeight() + 12 + FIELD_HEIGHT;
        // The heading, text and buttons are centred vertically as one block in the panel.
        int cy = y + (panelHeight - blockHeight) / 2;

        int headingWidth = font.width(heading);
        addRight(new StringWidget(x + (width - headingWidth) / 2, cy, headingWidth, font.lineHeight,
                heading, font));
        body.setX(x + (width - body.getWidth()) / 2);
        body.setY(cy + font.lineHeight + GAP);
        addRight(body);

        int buttonsX = x + (width - buttonsWidth) / 2;
        int buttonsY = body.getY() + body.getHeight() + 12;
        addRight(PrimaryButton.of(buttonsX, buttonsY, buttonWidth, FIELD_HEIGHT, "Import a model", () -> setMode(RightPanelMode.IMPORT))
                .withTooltip("Browse the .glb and .splat files in ots/models/, plus any objects you've saved."));
        addRight(Button.builder(Component.literal("Generate with AI"), b -> setMode(RightPanelMode.AI))
                .bounds(buttonsX + buttonWidth + GAP, buttonsY, buttonWidth, FIELD_HEIGHT)
                .tooltip(Tooltip.create(Component
                        .literal("Describe an object, or upload an image of one, and have a model made for it.")))
                .build());
    }

    /**
     * The Settings panel: the {@link GlobalSettingsPanel} column, centered and width-capped, filling
     * the right panel.
     */
    private void buildSettingsPanel(int x, int y, int width) {
        int panelHeight = (height - BOTTOM_MARGIN) - y;
        addRight(new PanelBackground(x, y, width, panelHeight));
        int contentWidth = Math.min(width - 2 * PANEL_PADDING, SETTINGS_CONTENT_MAX_WIDTH);
        // The content column is centred. For example, a 600-wide panel caps it at 420, so it
        // starts 90 pixels in.
        int contentX = x + (width - contentWidth) / 2;
        GlobalSettingsPanel.build(font, contentX, y + PANEL_PADDING, contentWidth, FIELD_HEIGHT, GAP,
                this::refreshRightPanel, this::addRight);
    }

    /**
     * The placeholder for an object that has no source yet: the import is still loading ("Loading…"),
     * or the source model couldn't be loaded and a relink button is offered.
     */
    private void buildSourcelessPanel(SceneObject object, int x, int y, int width) {
        int panelHeight = (height - BOTTOM_MARGIN) - y;
        addRight(new PanelBackground(x, y, width, panelHeight));

        // The name field stays editable even before the source loads.
        int contentX = x + PANEL_PADDING;
        int contentWidth = width - 2 * PANEL_PADDING;
        int cy = y + PANEL_PADDING;
        addRight(new StringWidget(contentX, cy, INLINE_LABEL_WIDTH, FIELD_HEIGHT, Component.literal("Name"), font));
        int nameX = contentX + INLINE_LABEL_WIDTH + GAP;
        EditBox nameBox = new EditBox(font, nameX, cy, (contentX + contentWidth) - nameX, FIELD_HEIGHT,
                Component.literal("Name"));
        nameBox.setValue(object.name());
        // Unlike the full panel, this name field is not locked by a busy check.
        nameBox.setResponder(object::setName);
        addRight(nameBox);

        // A missing source means loading failed. Otherwise the import is still running.
        boolean failed = object.isSourceMissing();
        String source = object.sourcePath() == null ? "its source model" : "'" + object.sourcePath() + "'";
        Component heading = Component.literal(failed ? "Load failed" : "Loading…").setStyle(Style.EMPTY.withBold(true));
        Component bodyText = Component.literal(failed
                ? "This object's source model " + source + " couldn't be loaded from ots/models/. "
                        + "Relink it to a model file to restore this object."
                : "Importing " + source + "…");
        MultiLineTextWidget body = new MultiLineTextWidget(bodyText, font)
                .setMaxWidth(contentWidth - 2 * PANEL_PADDING)
                .setCentered(true);
        // The extra height matches the relink button's spacing and height, and is only counted
        // when that button is shown.
        int blockHeight = font.lineHeight + GAP + body.getHeight() + (failed ? 2 * GAP + FIELD_HEIGHT : 0);
        int cyText = y + (panelHeight - blockHeight) / 2;

        int headingWidth = font.width(heading);
        addRight(new StringWidget(x + (width - headingWidth) / 2, cyText, headingWidth, font.lineHeight,
                heading, font));
        body.setX(x + (width - body.getWidth()) / 2);
        body.setY(cyText + font.lineHeight + GAP);
        addRight(body);

        if (failed) {
            // Opens the import browser to relink this object onto a model; only offered once loading failed.
            int buttonWidth = Math.min(150, contentWidth);
            addRight(Button.builder(Component.literal("Relink Model…"), b -> enterRelinkBrowser(object))
                    .bounds(x + (width - buttonWidth) / 2, body.getY() + body.getHeight() + 2 * GAP, buttonWidth, FIELD_HEIGHT)
                    .tooltip(Tooltip.create(Component.literal("Pick a model from ots/models/ to restore this object from.")))
                    .build());
        }
    }

    /**
     * The import browser: the "Models" tab lists the model files in {@code ots/models/} and the
     * "Objects" tab lists the objects saved to {@code ots/objects/}, both with a search box and an
     * import button. The listing is read when the panel is built.
     */
    private void buildImportBrowser(int x, int y, int width) {
        // While relinking, the tab is forced to Models, so this is false.
        boolean objects = importTab == ImportBrowserTab.OBJECTS;
        // A relink always targets a model file, so no tab row is shown mid-relink.
        if (relinkTargetId == null) {
            y = buildImportTabs(x, y, width);
        }

        // The folder is listed again on every build, so files added outside the game appear on the
        // next rebuild.
        List<String> paths = objects ? ObjectsFolder.listObjectFiles() : ImportFolder.listImportFiles();
        // The pending selection is consumed here, so it only applies to the first build after an
        // upload.
        String initialSelection = pendingImportSelection;
        pendingImportSelection = null;

        // §n starts an underline and §r resets it, leaving the folder path plain.
        Component heading = Component.literal(objects
                ? "§nYour Object Library§r (ots/objects/)"
                : "§nYour Model Library§r (ots/models/)");
        addRight(new StringWidget(x, y, width, FIELD_HEIGHT, heading, font));
        y += FIELD_HEIGHT + GAP;

        addRight(new StringWidget(x, y, INLINE_LABEL_WIDTH, FIELD_HEIGHT, Component.literal("Search"), font));
        int searchX = x + INLINE_LABEL_WIDTH + GAP;
        // The Models tab has two trailing icon buttons (upload + open folder); leave room for them.
        int trailingButtons = objects ? 0 : 2;
        // For example, a 248-wide panel with two icons ends the search box at x + 248 - 2 * 22 = x
        // + 204.
        int searchEndX = x + width - trailingButtons * (FIELD_HEIGHT + GAP);
        EditBox search = new EditBox(font, searchX, y, searchEndX - searchX, FIELD_HEIGHT,
                Component.literal("Search"));
        addRight(search);
        if (!objects) {
            // Upload a file into ots/models/, and open ots/models/ in the OS file manager.
            int folderX = x + width - FIELD_HEIGHT;
            int uploadX = folderX - FIELD_HEIGHT - GAP;
            addRight(IconButton.uploadModel(uploadX, y, FIELD_HEIGHT, this::onUploadModelClicked));
            addRight(IconButton.openModelsFolder(folderX, y, FIELD_HEIGHT, ObjectManagerScreen::openModelsFolder));
        }
        y += FIELD_HEIGHT + GAP;

        // With nothing listed, the method returns before the Import button is built, so no button
        // appears.
        if (paths.isEmpty()) {
            Component empty = Component.literal(objects
                    ? "No saved objects yet. Select an object and use the disk icon on its row."
                    : "No .glb or .splat files yet. Use the upload button above to pick one, or the folder button to drop several into ots/models/ yourself.");
            MultiLineTextWidget message = new MultiLineTextWidget(empty, font).setMaxWidth(width);
            message.setX(x);
            message.setY(y);
            addRight(message);
            return;
        }

        // The list (a thumbnail grid for saved objects) and the Import/Relink/Add button under it.
        int importButtonY = (height - BOTTOM_MARGIN) - FIELD_HEIGHT;
        // The list is at least one field high, even when the search row leaves less room.
        int listHeight = Math.max(FIELD_HEIGHT, (importButtonY - GAP) - y);
        // Shared between the list's responder and the button's click.
        String[] selected = new String[1];
        String importLabel = relinkTargetId != null ? "Relink" : (objects ? "Add to World" : "Import");
        Button importButton = Button.builder(Component.literal(importLabel), b -> {
            // A press with nothing selected does nothing.
            if (selected[0] == null) {
                return;
            }
            if (objects) {
                spawnLibraryObject(selected[0]);
            } else {
                importSelectedModel(selected[0]);
            }
        }).bounds(x, importButtonY, width, FIELD_HEIGHT).build();
        // Fired by the list whenever its selection changes or clears.
        Consumer<Optional<String>> onSelectionChanged = choice -> {
            selected[0] = choice.orElse(null);
            importButton.active = choice.isPresent();
        };
        ObjectSelectionList list;
        if (objects) {
            LibraryObjectGridWidget grid = new LibraryObjectGridWidget(minecraft, font, width, listHeight, y,
                    paths, initialSelection, onSelectionChanged, this::spawnLibraryObject);
            // The constructor takes no x, so position and size are applied here.
            grid.updateSizeAndPosition(width, listHeight, x, y);
            search.setResponder(grid::setFilter);
            // Read back from the grid, so the starting selection is known before any change is
            // reported.
            selected[0] = grid.selectedPath().orElse(null);
            list = grid;
        } else {
            ImportBrowserListWidget browser = new ImportBrowserListWidget(minecraft, font, width, listHeight, y,
                    paths, initialSelection, onSelectionChanged);
            browser.updateSizeAndPosition(width, listHeight, x, y);
            search.setResponder(browser::setFilter);
            selected[0] = browser.selectedPath().orElse(null);
            list = browser;
        }
        // The button's state is set from the starting selection, because the responder may not
        // have run yet.
        importButton.active = selected[0] != null;
        // The list is registered before the button, in that order.
        addRight(list);
        addRight(importButton);
    }

    /** The Models | Objects tab row above the import browser's heading; returns the y just below it. */
    private int buildImportTabs(int x, int y, int width) {
        // The two tabs split the width around one gap. The second tab takes any odd pixel.
        int half = (width - GAP) / 2;
        addRight(SelectableButton.of(x, y, half, FIELD_HEIGHT, "Models", importTab == ImportBrowserTab.MODELS,
                () -> setImportTab(ImportBrowserTab.MODELS))
                .withTooltip("Source models you've imported into ots/models/."));
        addRight(SelectableButton.of(x + half + GAP, y, width - half - GAP, FIELD_HEIGHT, "Objects",
                importTab == ImportBrowserTab.OBJECTS, () -> setImportTab(ImportBrowserTab.OBJECTS))
                .withTooltip("Objects you've saved to ots/objects/, with all their settings."));
        return y + FIELD_HEIGHT + GAP;
    }

    /** Switch the import browser tab and rebuild the right panel under it. */
    private void setImportTab(ImportBrowserTab tab) {
        importTab = tab;
        refreshRightPanel();
    }

    /**
     * Spawn a saved object from {@code ots/objects/} into the world via {@link ObjectLibrary#spawn},
     * showing a toast if it couldn't be loaded.
     */
    private void spawnLibraryObject(String fileName) {
        // The mode is reset before spawning, so the object settings come back even when loading
        // fails.
        mode = RightPanelMode.OBJECT_SETTINGS;
        buildLeftPanel(Math.round(width * LEFT_WIDTH_FRACTION));
        // A false result shows a toast naming the file. No exception reaches this screen.
        if (!ObjectLibrary.spawn(minecraft, fileName)) {
            libraryToast("§cCouldn't load that saved object", fileName);
        }
        refreshRightPanel();
    }

    /**
     * Save an object to {@code ots/objects/}. A masked object opens {@link MaskedSourceScreen} to pick
     * whether to save it whole with its masks or only the pieces the masks keep; an unmasked object
     * saves whole.
     */
    private void saveToLibrary(SceneObject object) {
        // An object with no masks to resolve skips the choice screen and is saved whole.
        if (!SceneObjectDuplicator.hasMasksToResolve(object)) {
            writeToLibrary(object, false);
            return;
        }
        // The choice screen gets this screen as its parent. Its callback receives true for "Masked
        // Pieces Only".
        minecraft.gui.setScreen(new MaskedSourceScreen(this, new MaskedSourceScreen.Choice(
                "Save '" + object.name() + "'",
                "This object has masks applied. Save all of it, or only the pieces the masks keep?",
                "Entire Object",
                "Save the whole model along with its masks, so it loads back still filtered by them and they can be changed.",
                "Masked Pieces Only",
                "Save only the geometry the masks keep. It loads back with no masks of its own, so it can be masked again from scratch.",
                maskedPiecesOnly -> writeToLibrary(object, maskedPiecesOnly))));
    }

    private void writeToLibrary(SceneObject object, boolean bakeMasks) {
        try {
            // save returns the file name it wrote, which the toast shows under ots/objects/.
            String fileName = ObjectLibrary.save(object, bakeMasks);
            libraryToast("Saved to your library", "ots/objects/" + fileName);
        } catch (IOException e) {
            Ots.LOGGER.error("Failed to save '{}' to the object library", object.name(), e);
            // String.valueOf turns a missing exception message into the text "null" rather than
            // failing.
            libraryToast("§cCouldn't save to your library", String.valueOf(e.getMessage()));
        }
    }

    private void libraryToast(String title, String message) {
        SystemToast.addOrUpdate(minecraft.gui.toastManager(),
                LIBRARY_TOAST, Component.literal(title), Component.literal(message));
    }

    private static void openModelsFolder() {
        // The folder opens in the platform's file manager.
        Util.getPlatform().openPath(ImportFolder.directory());
    }

    /** The upload action: the OS file picker and the copy into {@code ots/models/} run as a worker task,
     * then the copied name is queued as the browser's next selection. */
    private void onUploadModelClicked() {
        // The native picker blocks, so the picking and the copy run as a worker task. A null
        // result, meaning cancelled, changes nothing.
        OtsWorkers.submitStandalone("Load model", ObjectManagerScreen::pickAndImportModel,
                imported -> {
                    if (imported != null) {
                        // The copied name is queued, and the rebuild that follows selects it in
                        // the listing.
                        pendingImportSelection = imported;
                        refreshRightPanel();
                    }
                });
    }

    /** Blocking: the native open dialog, then the copy. {@code null} when cancelled. */
    private static String pickAndImportModel() throws IOException {
        // The filter strings and the pointer array live on the LWJGL stack. The dialog must return
        // before the try block frees them.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Room for exactly two pointers, one for each filter pattern put below.
            PointerBuffer filters = stack.mallocPointer(2);
            filters.put(stack.UTF8("*.glb"));
            filters.put(stack.UTF8("*.splat"));
            // flip sets the buffer's limit to the two patterns written. Without it the dialog
            // would see no filters.
            filters.flip();
            // false asks for a single file. A null return means the dialog was cancelled.
            String selected = TinyFileDialogs.tinyfd_openFileDialog("Select a model", null, filters,
                    "GLB models and splat clouds", false);
            // The chosen file is copied into the models folder, and the name it received there is
            // returned.
            return selected == null ? null : ImportFolder.importFile(Path.of(selected));
        }
    }

    /** The Generate-with-AI panel, filling the right panel down to the bottom margin. */
    private void buildAiPanel(int x, int y, int width) {
        int bottomY = height - BOTTOM_MARGIN;
        AiPanel.build(font, aiState, x, y, width, bottomY, FIELD_HEIGHT, ROW_HEIGHT, GAP,
                this::refreshRightPanel, this::addRight);
    }

    /**
     * The per-object settings in a scroll area between the top panel and the world panel: an
     * older-version notice if needed, then the seed, mesh, mask, voxel and block sections.
     */
    private void buildSettingsScrollArea(SceneObject object, int x, int y, int width, int bottomY) {
        // The viewport is at least one field high, even when the world band leaves no room.
        int viewportHeight = Math.max(FIELD_HEIGHT, bottomY - y);
        addRight(new PanelBackground(x, y, width, viewportHeight));
        int contentX = x + PANEL_PADDING;
        int contentY = y + PANEL_PADDING;
        int viewportContentHeight = Math.max(FIELD_HEIGHT, viewportHeight - 2 * PANEL_PADDING);
        // A new scroll area is made on every build. The scroll position survives only through
        // savedSettingsScroll.
        scroll = new ScrollableSettingsPanel(contentX, contentY, width - 2 * PANEL_PADDING, viewportContentHeight);

        // The content is narrowed by SCROLLBAR_PADDING, so rows don't run under the scrollbar.
        int contentWidth = (width - 2 * PANEL_PADDING) - SCROLLBAR_PADDING;
        int cy = contentY;

        // A notice above the seed section when this object was saved by an older version of the mod.
        if (object.loadedFromVersion() != null) {
            MultiLineTextWidget notice = new MultiLineTextWidget(Component.literal("§6Loaded from an older version of the mod ("
                    + object.loadedFromVersion() + "). The rebuilt result may have some differences.§r"), font)
                    .setMaxWidth(contentWidth);
            notice.setX(contentX);
            notice.setY(cy);
            scroll.add(notice);
            cy += notice.getHeight() + GAP;
        }

        cy = SeedSettingsPanel.build(font, object, contentX, cy, contentWidth, FIELD_HEIGHT, GAP,
                this::refreshRightPanel, scroll::add);

        cy += SECTION_TOP_PADDING;
        cy = addSectionHeading(scroll::add, "Mesh", contentX, cy, contentWidth);
        cy = ImportSettingsPanel.build(font, object, contentX, cy, contentWidth, FIELD_HEIGHT, ROW_HEIGHT, GAP,
                this::refreshRightPanel, scroll::add);

        cy += SECTION_TOP_PADDING;
        cy = addSectionHeading(scroll::add, "Masks", contentX, cy, contentWidth);
        cy = MaskPanel.build(font, object, contentX, cy, contentWidth, FIELD_HEIGHT, ROW_HEIGHT, GAP,
                this::refreshRightPanel, scroll::add);

        cy += SECTION_TOP_PADDING;
        cy = addSectionHeading(scroll::add, "Voxels", contentX, cy, contentWidth);
        cy = VoxelSettingsPanel.build(font, object, contentX, cy, contentWidth, FIELD_HEIGHT, ROW_HEIGHT, GAP,
                this::refreshRightPanel, scroll::add);

        cy += SECTION_TOP_PADDING;
        cy = addSectionHeading(scroll::add, "Blocks", contentX, cy, contentWidth);
        cy = BlockSettingsPanel.build(font, this, object, contentX, cy, contentWidth, FIELD_HEIGHT, ROW_HEIGHT, GAP,
                this::refreshRightPanel, scroll::add);

        // The content height is the distance from the first row's top to the y after the last
        // section.
        scroll.finish(cy - contentY);
        // The saved position is applied after finish, once the content height is known.
        scroll.setScrollAmount(savedSettingsScroll);
        // Registered after its background, so the settings draw on top of it.
        addRight(scroll);
    }

    /** The world panel below the settings, holding the {@link WorldSettingsPanel} rows. */
    private void buildWorldSection(SceneObject object, int x, int y, int width, int height) {
        // The background goes in first, so it draws beneath the world rows.
        addRight(new PanelBackground(x, y, width, height));
        WorldSettingsPanel.build(font, this, object, x + PANEL_PADDING, y + PANEL_PADDING,
                width - 2 * PANEL_PADDING, FIELD_HEIGHT, ROW_HEIGHT, GAP, this::addRight);
    }

    private int addSectionHeading(Consumer<AbstractWidget> register, String label, int x, int y, int width) {
        // The heading is padded above and below. The returned y is below the bottom padding.
        y += HEADING_TOP_PADDING;
        Component heading = Component.literal(label).setStyle(Style.EMPTY.withBold(true));
        int textWidth = font.width(heading);
        // Text wider than the column is left-aligned at x instead of shifting left of it.
        int headingX = x + Math.max(0, (width - textWidth) / 2);
        register.accept(new StringWidget(headingX, y, textWidth, FIELD_HEIGHT, heading, font));
        return y + FIELD_HEIGHT + HEADING_TOP_PADDING;
    }

    private void duplicateSelected(SceneObject object) {
        // An object with no masks to resolve is copied straight away and the panel rebuilt.
        if (!SceneObjectDuplicator.hasMasksToResolve(object)) {
            SceneObjectDuplicator.duplicate(object);
            refreshRightPanel();
            return;
        }
        // A masked object asks whether to copy it whole or only the pieces the masks keep.
        minecraft.gui.setScreen(new MaskedSourceScreen(this, new MaskedSourceScreen.Choice(
                "Duplicate '" + object.name() + "'",
                "This object has masks applied. Duplicate all of it, or only the pieces the masks keep?",
                "Entire Object",
                "Copy the whole model along with its masks, so the copy is still filtered by them.",
                "Masked Pieces Only",
                "Copy only the geometry the masks keep. The copy has no masks of its own, so it can be masked again from scratch.",
                maskedPiecesOnly -> {
                    if (maskedPiecesOnly) {
                        SceneObjectDuplicator.duplicateMaskedPieces(object);
                    } else {
                        SceneObjectDuplicator.duplicate(object);
                    }
                })));
    }

    private void deleteSelected(SceneObject object) {
        // Deletion only happens from the confirm screen's callback.
        minecraft.gui.setScreen(new ConfirmDeleteScreen(this, object, () -> deleteConfirmed(object)));
    }

    /** Delete after confirmation: leave any edit or masking session on the object, release its
     * thumbnail, then remove it from the scene. */
    private void deleteConfirmed(SceneObject object) {
        // Edit and masking sessions on this id are left, and its thumbnail released, before the
        // object is removed from the scene.
        GizmoController.exitEditModeIfEditing(object.id());
        MaskController.exitIfMasking(object.id());
        SceneThumbnails.release(object.id());
        OtsClientState.removeObject(object.id());
        refreshRightPanel();
    }

    /**
     * Each panel keeps its own list, so one panel can be torn down without touching the others.
     */
    private void addRight(AbstractWidget widget) {
        rightPanelWidgets.add(widget);
        addRenderableWidget(widget);
    }

    private void addLeft(AbstractWidget widget) {
        leftPanelWidgets.add(widget);
        addRenderableWidget(widget);
    }

    private void addMenubar(AbstractWidget widget) {
        menubarWidgets.add(widget);
        addRenderableWidget(widget);
    }
}
