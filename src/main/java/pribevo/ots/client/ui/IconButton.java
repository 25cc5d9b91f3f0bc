/*
 * Square buttons built through static factories, each pairing a fixed label with an action and an
 * IconPainter that draws the icon. The label doubles as the button message and the tooltip. On
 * each render, extractContents draws the standard button background, works out a box 80% of the
 * button's size centred inside it, and hands that box to the painter. Texture painters stretch the
 * whole image over the box, while bitmap painters draw unscaled 1px cells centred in it.
 */
package pribevo.ots.client.ui;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Square icon button. Hand-drawn glyphs render as 1px bitmaps centred in the icon area;
 * PNG-backed icons draw via {@link GuiGraphicsExtractor#blit} scaled to {@link #ICON_SCALE}.
 */
public final class IconButton extends Button {

    /**
     * Texture handles are resolved once from OtsIcons; several factories share a texture and
     * differ only in label and action.
     */
    private static final Identifier PLAYER_TEXTURE = OtsIcons.PLAYER;
    private static final Identifier RESET_TEXTURE = OtsIcons.RESET;
    private static final Identifier VISIBLE_TEXTURE = OtsIcons.VISIBLE;
    private static final Identifier HIDDEN_TEXTURE = OtsIcons.HIDDEN;
    private static final Identifier TRASH_TEXTURE = OtsIcons.TRASH;
    private static final Identifier DUPLICATE_TEXTURE = OtsIcons.DUPLICATE;
    private static final Identifier SAVE_TEXTURE = OtsIcons.SAVE;
    private static final Identifier LINKED_TEXTURE = OtsIcons.LINKED;
    private static final Identifier UNLINKED_TEXTURE = OtsIcons.UNLINKED;
    private static final Identifier BUY_TOKENS_TEXTURE = OtsIcons.UPLOAD;
    private static final Identifier FOLDER_OPEN_TEXTURE = OtsIcons.FOLDER_OPEN;
    private static final Identifier UPLOAD_TEXTURE = OtsIcons.UPLOAD;
    private static final Identifier SETTINGS_TEXTURE = OtsIcons.SETTINGS;

    /**
     * Called every frame with the centred icon box; painters that take a supplier re-read their
     * state on each call.
     */
    private final IconPainter painter;

    /**
     * Fraction of the button's width and height given to the icon; the rest is split as a margin
     * on both sides.
     */
    private static final float ICON_SCALE = 0.8F;

    private IconButton(int x, int y, int size, Component label, OnPress onPress, IconPainter painter) {
        // Width and height both come from size, so the button is always square.
        super(x, y, size, size, label, onPress, DEFAULT_NARRATION);
        this.painter = painter;
        // The tooltip uses the same component as the label, so hovering shows the action's name.
        setTooltip(Tooltip.create(label));
    }

    /** Visible icon, or the hidden icon when {@code isVisible} returns false. */
    public static IconButton eyeToggle(int x, int y, int size, BooleanSupplier isVisible, Runnable onToggle) {
        // isVisible is read inside the painter, so the icon follows visibility changes without
        // rebuilding the button.
        return new IconButton(x, y, size, Component.literal("Toggle visibility"), b -> onToggle.run(),
            (g, ix, iy, iw, ih) -> drawTexture(g, isVisible.getAsBoolean() ? VISIBLE_TEXTURE : HIDDEN_TEXTURE, ix, iy, iw, ih));
    }

    public static IconButton trash(int x, int y, int size, Runnable onDelete) {
        return new IconButton(x, y, size, Component.literal("Delete"), b -> onDelete.run(),
            (g, ix, iy, iw, ih) -> drawTexture(g, TRASH_TEXTURE, ix, iy, iw, ih));
    }

    public static IconButton duplicate(int x, int y, int size, Runnable onDuplicate) {
        return new IconButton(x, y, size, Component.literal("Duplicate object"), b -> onDuplicate.run(),
            (g, ix, iy, iw, ih) -> drawTexture(g, DUPLICATE_TEXTURE, ix, iy, iw, ih));
    }

    public static IconButton saveToLibrary(int x, int y, int size, Runnable onSave) {
        return new IconButton(x, y, size, Component.literal("Save to library"), b -> onSave.run(),
            (g, ix, iy, iw, ih) -> drawTexture(g, SAVE_TEXTURE, ix, iy, iw, ih));
    }

    public static IconButton moveUp(int x, int y, int size, Runnable onMoveUp) {
        return new IconButton(x, y, size, Component.literal("Move up"), b -> onMoveUp.run(),
            IconButton::drawTriangleUp);
    }

    public static IconButton moveDown(int x, int y, int size, Runnable onMoveDown) {
        return new IconButton(x, y, size, Component.literal("Move down"), b -> onMoveDown.run(),
            IconButton::drawTriangleDown);
    }

    /** Link icon swaps label with state so tooltip describes the action on click. */
    public static IconButton link(int x, int y, int size, boolean linked, Runnable onToggle) {
        // Both the label and the texture are chosen once from linked, so the button must be
        // recreated for them to follow a change in link state.
        return new IconButton(x, y, size, Component.literal(linked ? "Unlink scale axes" : "Link scale axes"), b -> onToggle.run(),
            (g, ix, iy, iw, ih) -> drawTexture(g, linked ? LINKED_TEXTURE : UNLINKED_TEXTURE, ix, iy, iw, ih));
    }

    /**
     * Drawn from a hand-made bitmap rather than a texture.
     */
    public static IconButton reroll(int x, int y, int size, Runnable onReroll) {
        return new IconButton(x, y, size, Component.literal("Reroll"), b -> onReroll.run(),
            IconButton::drawDice);
    }

    public static IconButton reset(int x, int y, int size, Runnable onReset) {
        return new IconButton(x, y, size, Component.literal("Reset"), b -> onReset.run(),
            (g, ix, iy, iw, ih) -> drawTexture(g, RESET_TEXTURE, ix, iy, iw, ih));
    }

    public static IconButton player(int x, int y, int size, Runnable onMoveToPlayer) {
        return new IconButton(x, y, size, Component.literal("Move to player"), b -> onMoveToPlayer.run(),
            (g, ix, iy, iw, ih) -> drawTexture(g, PLAYER_TEXTURE, ix, iy, iw, ih));
    }

    public static IconButton buyTokens(int x, int y, int size, Runnable onBuy) {
        return new IconButton(x, y, size, Component.literal("Buy tokens"), b -> onBuy.run(),
            (g, ix, iy, iw, ih) -> drawTexture(g, BUY_TOKENS_TEXTURE, ix, iy, iw, ih));
    }

    public static IconButton uploadImage(int x, int y, int size, Runnable onUpload) {
        return new IconButton(x, y, size, Component.literal("Import an image from your computer, copying it into ots/images/"), b -> onUpload.run(),
            (g, ix, iy, iw, ih) -> drawTexture(g, UPLOAD_TEXTURE, ix, iy, iw, ih));
    }

    public static IconButton openImagesFolder(int x, int y, int size, Runnable onOpen) {
        return new IconButton(x, y, size, Component.literal("Open the ots/images/ folder on your computer"), b -> onOpen.run(),
            (g, ix, iy, iw, ih) -> drawTexture(g, FOLDER_OPEN_TEXTURE, ix, iy, iw, ih));
    }

    public static IconButton account(int x, int y, int size, Runnable onToggle) {
        // Uses the same texture as player and is told apart only by its label and action.
        return new IconButton(x, y, size, Component.literal("Your account"), b -> onToggle.run(),
            (g, ix, iy, iw, ih) -> drawTexture(g, PLAYER_TEXTURE, ix, iy, iw, ih));
    }

    public static IconButton settings(int x, int y, int size, Runnable onOpen) {
        return new IconButton(x, y, size, Component.literal("Settings"), b -> onOpen.run(),
            (g, ix, iy, iw, ih) -> drawTexture(g, SETTINGS_TEXTURE, ix, iy, iw, ih));
    }

    /** Model counterpart of {@link #uploadImage}. */
    public static IconButton uploadModel(int x, int y, int size, Runnable onUpload) {
        return new IconButton(x, y, size, Component.literal("Import a model from your computer, copying it into ots/models/"), b -> onUpload.run(),
            (g, ix, iy, iw, ih) -> drawTexture(g, UPLOAD_TEXTURE, ix, iy, iw, ih));
    }

    /** Model counterpart of {@link #openImagesFolder}. */
    public static IconButton openModelsFolder(int x, int y, int size, Runnable onOpen) {
        return new IconButton(x, y, size, Component.literal("Open the ots/models/ folder on your computer"), b -> onOpen.run(),
            (g, ix, iy, iw, ih) -> drawTexture(g, FOLDER_OPEN_TEXTURE, ix, iy, iw, ih));
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Default button background, with the icon centred inside.
        extractDefaultSprite(graphics);

        // Rounded to the nearest pixel: an 18px button gives round(14.4) = 14, and a 20px button
        // gives 16.
        var glyphWidth = Math.round(getWidth() * ICON_SCALE);
        var glyphHeight = Math.round(getHeight() * ICON_SCALE);
        // Integer halves of the leftover margin: an 18px button with a 14px glyph starts the glyph
        // 2px in.
        var glyphX = getX() + (getWidth() - glyphWidth) / 2;
        var glyphY = getY() + (getHeight() - glyphHeight) / 2;
        painter.paint(graphics, glyphX, glyphY, glyphWidth, glyphHeight);
    }

    /** Draws {@code rows} as 1px cells in {@code color}, centred in the bounds; spaces are left empty. */
    private static void drawBitmap(GuiGraphicsExtractor graphics, int areaX, int areaY, int areaWidth, int areaHeight, String[] rows, int color) {
        // The width comes from the first row, so centring assumes every row is that wide.
        var rasterWidth = rows[0].length();
        var offsetX = areaX + (areaWidth - rasterWidth) / 2;
        // Bitmaps are not scaled: a 9x5 triangle in a 16x16 box is offset by (16 - 9) / 2 = 3
        // across and (16 - 5) / 2 = 5 down.
        var offsetY = areaY + (areaHeight - rows.length) / 2;

        for (var y = 0; y < rows.length; y++) {
            var line = rows[y];
            for (var x = 0; x < line.length(); x++) {
                // Any character other than a space draws a pixel.
                if (line.charAt(x) == ' ') continue;

                var drawX = offsetX + x;
                var drawY = offsetY + y;
                // Each cell is a single-pixel fill, so the glyph keeps the same pixel size
                // whatever the button size.
                graphics.fill(drawX, drawY, drawX + 1, drawY + 1, color);
            }
        }
    }

    /** Up-pointing triangle in a 9x5 grid: single pixel at the top, full row at the bottom. */
    private static void drawTriangleUp(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        var rows = new String[]{
            "    #    ",
            "   ###   ",
            "  #####  ",
            " ####### ",
            "#########"
        };
        // As an ARGB int, -1 is opaque white.
        drawBitmap(g, x, y, w, h, rows, -1);
    }

    /** Inverse of {@link #drawTriangleUp}: full row at the top, narrowing to a single pixel. */
    private static void drawTriangleDown(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        var rows = new String[]{
            "#########",
            " ####### ",
            "  #####  ",
            "   ###   ",
            "    #    "
        };
        drawBitmap(g, x, y, w, h, rows, -1);
    }

    /** Square die face with an outline, four corner pips and a centre pip. */
    private static void drawDice(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        var rows = new String[]{
            "#########",
            "#       #",
            "# #   # #",
            "#       #",
            "#   #   #",
            "#       #",
            "# #   # #",
            "#       #",
            "#########"
        };
        drawBitmap(g, x, y, w, h, rows, -1);
    }

    /** Stretched to fill the bounds. */
    private static void drawTexture(GuiGraphicsExtractor graphics, Identifier texture, int x, int y, int width, int height) {
        // A UV range of 0 to 1 on both axes maps the entire texture onto the box, whatever the
        // texture's pixel size.
        graphics.blit(texture, x, y, x + width, y + height, 0f, 1f, 0f, 1f);
    }

    /**
     * Draws inside the given box; the factories supply it as a lambda or as a method reference to
     * one of the bitmap painters.
     */
    private interface IconPainter {
        void paint(GuiGraphicsExtractor graphics, int x, int y, int width, int height);
    }
}
