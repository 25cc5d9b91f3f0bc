/*
 * Lists saved palettes and applies the chosen one to the parent block palette screen, either
 * replacing its included blocks or adding to them. With no saved palettes it shows only a message
 * and a Back button, so the list and the Replace and Add buttons are never created. Otherwise the
 * list reports each selection change to onSelectionChanged, which stores it in selected and
 * toggles Replace and Add. Applying loads the palette against the current runtime atlas, hands it
 * to the parent, records telemetry, shows a toast and returns to the parent.
 */
package pribevo.ots.client.ui;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import pribevo.ots.client.atlas.ClientBlockAtlas;
import pribevo.ots.client.atlas.PaletteLibrary;
import pribevo.ots.client.atlas.RuntimeAtlasBuilder;
import pribevo.ots.client.telemetry.Telemetry;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/**
 * The list of saved palettes, opened over the block palette screen. Saved names that the current block list no longer
 * has are dropped when a palette is applied.
 */
public final class LoadPaletteScreen extends Screen {
    private static final int MARGIN = 10;
    private static final int TITLE_Y = 20;
    private static final int BODY_Y = TITLE_Y + 16;
    private static final int LIST_TOP_Y = BODY_Y + 26;
    private static final int BOTTOM_MARGIN = 30;
    private static final int LIST_WIDTH = 320;
    private static final int BUTTON_HEIGHT = 20;
    private static final int GAP = 8;
    private static final int MIN_LIST_HEIGHT = 24;

    private final BlockPaletteScreen parent;
    private SavedPaletteListWidget list;
    private Button replaceButton;
    private Button addButton;

    /**
     * Null until the list reports a selection; apply does nothing while it is null.
     */
    private PaletteLibrary.Entry selected;

    public LoadPaletteScreen(BlockPaletteScreen parent) {
        super(Component.literal("ObjToSchematic: Load Palette"));
        this.parent = parent;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Every exit, whether Back, Cancel, a failed load or a successful apply, returns to the
        // parent screen instead of closing all screens.
        minecraft.gui.setScreen(parent);
    }

    @Override
    protected void init() {
        Component title = Component.literal("Load Palette").setStyle(Style.EMPTY.withBold(true));
        int titleWidth = font.width(title);
        // Centred by its measured width: a 400-wide screen and an 80-wide title give x 160.
        addRenderableWidget(new StringWidget((width - titleWidth) / 2, TITLE_Y, titleWidth, font.lineHeight, title, font));

        List<PaletteLibrary.Entry> palettes = PaletteLibrary.list();
        // The list is at most 320 wide, with a 10-pixel margin on narrow screens: width 300 gives
        // a 280-wide list at x 10.
        int listWidth = Math.min(LIST_WIDTH, width - MARGIN * 2);
        int listX = (width - listWidth) / 2;

        if (palettes.isEmpty()) {
            addEmptyState(listWidth, listX);
            return;
        }

        MultiLineTextWidget body = new MultiLineTextWidget(
                Component.literal("Blocks this palette names that the current block list no longer has are skipped.")
                        .withColor(0x9A9A9A),
                font
        );
        body.setMaxWidth(listWidth).setCentered(true);
        body.setX(listX);
        body.setY(BODY_Y);
        addRenderableWidget(body);

        // Leaves room for the bottom margin, the button row and its gap: height 240 gives 240 − 62
        // − 30 − 20 − 8 = 120. The 24-pixel floor keeps the list usable on very short screens.
        int listHeight = Math.max(MIN_LIST_HEIGHT, height - LIST_TOP_Y - BOTTOM_MARGIN - BUTTON_HEIGHT - GAP);
        list = new SavedPaletteListWidget(minecraft, font, listWidth, listHeight, LIST_TOP_Y, this::onSelectionChanged);
        list.updateSizeAndPosition(listWidth, listHeight, listX, LIST_TOP_Y);
        addRenderableWidget(list);

        // The buttons exist before the list is filled, because onSelectionChanged writes to them
        // and would hit null if a selection were reported while filling.
        addButtons(listX, LIST_TOP_Y + listHeight + GAP, listWidth);
        list.setPalettes(palettes);
    }

    private void addEmptyState(int listWidth, int listX) {
        MultiLineTextWidget empty = new MultiLineTextWidget(
                Component.literal("No palettes are available. Build one in the block palette and press Save to keep it for later.")
                        .withColor(0x9A9A9A),
                font
        );
        empty.setMaxWidth(listWidth).setCentered(true);
        empty.setX(listX);
        empty.setY(BODY_Y + 8);
        addRenderableWidget(empty);

        addRenderableWidget(Button.builder(Component.literal("Back"), b -> onClose())
                .bounds(listX, empty.getY() + empty.getHeight() + 16, listWidth, BUTTON_HEIGHT)
                .build());
    }

    private void addButtons(int x, int y, int totalWidth) {
        // Three buttons share the row with two gaps: 320 gives (320 − 16) / 3 = 101 each. Cancel
        // is aligned to the right edge, at x + 219, so integer rounding does not leave its edge
        // short of the list.
        int buttonWidth = (totalWidth - GAP * 2) / 3;

        replaceButton = PrimaryButton.of(x, y, buttonWidth, BUTTON_HEIGHT, "Replace", () -> apply(true))
                .withTooltip("Use only this palette's blocks, dropping everything currently included.");
        addRenderableWidget(replaceButton);

        addButton = Button.builder(Component.literal("Add"), b -> apply(false))
                .bounds(x + buttonWidth + GAP, y, buttonWidth, BUTTON_HEIGHT)
                .tooltip(Tooltip.create(Component.literal(
                        "Add this palette's blocks to the ones already included, so two saved palettes can be combined."
                )))
                .build();
        addRenderableWidget(addButton);

        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(x + totalWidth - buttonWidth, y, buttonWidth, BUTTON_HEIGHT)
                .build());
    }

    /**
     * An empty Optional clears the selection and disables both Replace and Add.
     */
    private void onSelectionChanged(Optional<PaletteLibrary.Entry> entry) {
        selected = entry.orElse(null);
        replaceButton.active = selected != null;
        addButton.active = selected != null;
    }

    /**
     * The guard also covers a press before the list has reported any selection.
     */
    private void apply(boolean replace) {
        if (selected == null) {
            return;
        }

        // The palette is resolved against the current atlas, so saved names it no longer has are
        // counted as dropped instead of failing the load.
        ClientBlockAtlas atlas = RuntimeAtlasBuilder.get();
        Optional<PaletteLibrary.Loaded> loaded = PaletteLibrary.load(selected, atlas);
        // An unreadable palette shows a red toast and leaves the parent unchanged.
        if (loaded.isEmpty()) {
            BlockPaletteScreen.paletteToast(minecraft, "§cCouldn't read that palette", selected.name());
            onClose();
            return;
        }

        PaletteLibrary.Loaded palette = loaded.get();
        // With replace true the parent's included blocks are dropped first; with false the loaded
        // ones are added to them.
        parent.applyLoadedPalette(palette, replace);

        Telemetry.emit("mod_palette_load", Map.of(
                "palette_size", palette.blockNames().size(),
                "dropped", palette.droppedCount(),
                "replace", replace
        ));

        BlockPaletteScreen.paletteToast(minecraft, "Loaded '" + palette.name() + "'", summary(palette, replace));
        onClose();
    }

    /**
     * Replacing with 12 blocks, 2 of them dropped, reads "Palette set to 12 blocks, 2 no longer
     * available."
     */
    private static String summary(PaletteLibrary.Loaded palette, boolean replace) {
        String applied = (replace ? "Palette set to " : "Added ") + palette.blockNames().size() + " blocks";
        return palette.droppedCount() == 0
                ? applied + "."
                : applied + ", " + palette.droppedCount() + " no longer available.";
    }
}
