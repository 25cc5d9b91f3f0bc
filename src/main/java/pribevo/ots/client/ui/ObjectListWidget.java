package pribevo.ots.client.ui;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import pribevo.ots.client.api.ActiveGeneration;
import pribevo.ots.client.api.AiGenerationTracker;
import pribevo.ots.client.scene.OtsClientState;
import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.client.ui.generating.AiGeneratingIndicator;
import pribevo.ots.client.ui.generating.IndicatorClock;
import pribevo.ots.client.ui.generating.IndicatorFrame;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Scene object list. One row per scene object, followed by one display-only row per AI generation
 * in progress.
 */
public final class ObjectListWidget extends ObjectSelectionList<ObjectListWidget.Entry> {
    private static final int ITEM_HEIGHT = 28;
    private static final int PADDING = 4;
    private static final int THUMBNAIL_SIZE = 24;
    private static final int ICON_SIZE = 12;
    private static final int ICON_GAP = 4;
    private static final int ICON_INSET = 2;
    private static final int TOOLTIP_WIDTH = 180;
    private static final String ELLIPSIS = "…";
    private static final int PENDING_COLOR = 0xFF888888;
    // Name color for hidden objects.
    private static final int HIDDEN_TEXT_COLOR = 0xFF7A7A7A;
    private static final int LOAD_FAILED_COLOR = 0xFFFF5555;
    private static final int OLDER_VERSION_COLOR = 0xFFFFAA00;
    private static final int PLACEHOLDER_COLOR = 0x30FFFFFF;

    // Status suffixes shown after the name. A long name is clipped with an ellipsis so the
    // suffix is never pushed off the row.
    private static final String LOAD_FAILED_SUFFIX = " (Load failed)";
    private static final String LOADING_SUFFIX = " (Loading…)";
    private static final String OLDER_VERSION_SUFFIX = " (Older version)";
    private static final String DUPLICATE_TOOLTIP =
            "Duplicate this object, with every setting, modifier and mask it has.";
    private static final String SAVE_TOOLTIP =
            "Save this object to your library (ots/objects/), so it can be added to any world.";
    private static final String DELETE_TOOLTIP =
            "Remove this object from the scene. Its source model in ots/models/ is left alone.";

    private final Font font;
    private final Runnable onSelectionChanged;
    private final ObjectActions actions;

    /**
     * Per-object row actions.
     */
    public record ObjectActions(Consumer<SceneObject> duplicate, Consumer<SceneObject> save, Consumer<SceneObject> delete) {}

    public ObjectListWidget(Minecraft client, Font font, int width, int height, int y, Runnable onSelectionChanged, ObjectActions actions) {
        super(client, width, height, y, ITEM_HEIGHT);
        this.font = font;
        this.onSelectionChanged = onSelectionChanged;
        this.actions = actions;
        refresh();
    }

    public void refresh() {
        int selectedId = OtsClientState.selectedId();
        ObjectEntry toSelect = null;
        // Rows are rebuilt from scratch on each refresh, so entry instances never last across
        // refreshes. The selection is found again by object id.
        clearEntries();
        for (SceneObject object : OtsClientState.objects()) {
            ObjectEntry entry = new ObjectEntry(object);
            addEntry(entry);
            if (object.id() == selectedId) {
                toSelect = entry;
            }
        }
        // Pending generations follow the scene objects and never take the selection.
        for (ActiveGeneration generation : AiGenerationTracker.activeGenerations()) {
            addEntry(new PendingEntry(generation));
        }
        // Selection only follows the selected object's id.
        setSelected(toSelect);
    }

    public int getRowWidth() {
        // Rows are 6 pixels narrower than the widget, which leaves room at the side.
        return getWidth() - 6;
    }

    public abstract class Entry extends ObjectSelectionList.Entry<Entry> {}

    public final class ObjectEntry extends Entry {
        private final SceneObject object;

        ObjectEntry(SceneObject object) {
            this.object = object;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            // A left accent bar marks the selected object, even when it isn't hovered.
            if (this == getSelected()) {
                // The accent bar is 2 pixels wide at the row's left edge and spans the full row
                // height.
                graphics.fill(getX(), getY(), getX() + OtsTheme.MARKER_THICKNESS, getY() + getHeight(), OtsTheme.ACCENT);
            }

            int thumbnailX = getContentX() + PADDING;
            int thumbnailY = getContentYMiddle() - THUMBNAIL_SIZE / 2;
            drawThumbnail(graphics, thumbnailX, thumbnailY);

            int iconY = getContentYMiddle() - ICON_SIZE / 2;

            // Status icon always shown, fixed at the right edge — tells visible from invisible
            // at a glance. Clicks on it are consumed by mouseClicked.
            int eyeX = eyeX();
            drawIcon(graphics, object.isVisible() ? OtsIcons.VISIBLE : OtsIcons.HIDDEN,
                    eyeX, iconY, mouseX, mouseY, hovered, eyeTooltip());

            // On the selected row only, the action icons sit to the left of the eye, drawn right
            // to left starting next to it.
            List<IconAction> iconActions = iconActions();
            // stripX ends at the leftmost drawn icon. With no action icons it stays at the eye,
            // and the text is clipped to stop before it.
            int stripX = eyeX;
            int actionX = firstActionX();
            for (int i = iconActions.size() - 1; i >= 0; i -= 1) {
                IconAction action = iconActions.get(i);
                drawIcon(graphics, action.icon(), actionX, iconY, mouseX, mouseY, hovered, action.tooltip());
                stripX = actionX;
                // Each icon is spaced by its hover box, the icon plus an inset on each side. For
                // example, 12 + 2·2 = 16 pixels. This differs from the eye spacing, which uses
                // ICON_GAP.
                actionX -= ICON_SIZE + 2 * ICON_INSET;
            }

            int textX = thumbnailX + THUMBNAIL_SIZE + PADDING * 2;
            // Name and status suffix are clipped independently so a long name can never push the
            // suffix off the row end.
            int textY = getContentYMiddle() - font.lineHeight / 2;
            // available can be negative on a narrow row. clip then reduces the name to the
            // ellipsis alone.
            int available = stripX - PADDING - textX;
            String suffix = statusSuffix();
            // Hidden objects are drawn dimmed.
            int nameColor = object.isVisible() ? OtsTheme.TEXT : HIDDEN_TEXT_COLOR;
            if (suffix == null) {
                graphics.text(font, clip(object.name(), available), textX, textY, nameColor);
            } else {
                int suffixWidth = font.width(suffix);
                // The suffix width is reserved first, and the name gets whatever width is left.
                graphics.text(font, clip(object.name(), Math.max(0, available - suffixWidth)), textX, textY, nameColor);
                // The suffix is placed straight after the name's real width, capped at the name's
                // clip limit. This keeps it right after a short name.
                int suffixX = textX + Math.min(font.width(object.name()), Math.max(0, available - suffixWidth));
                graphics.text(font, suffix, suffixX, textY, statusColor());
            }
        }

        /**
         * Actions for the selected row only; an object without a loaded source can only be removed.
         */
        private List<IconAction> iconActions() {
            if (this != getSelected()) {
                return List.of();
            }
            // Without a loaded source, duplicate and save are not offered, so the only action is
            // delete.
            if (!object.hasSource()) {
                return List.of(
                        new IconAction(OtsIcons.TRASH, DELETE_TOOLTIP, () -> actions.delete().accept(object))
                );
            }
            return List.of(
                    new IconAction(OtsIcons.DUPLICATE, DUPLICATE_TOOLTIP, () -> actions.duplicate().accept(object)),
                    new IconAction(OtsIcons.SAVE, SAVE_TOOLTIP, () -> actions.save().accept(object)),
                    new IconAction(OtsIcons.TRASH, DELETE_TOOLTIP, () -> actions.delete().accept(object))
            );
        }

        private String eyeTooltip() {
            return object.isVisible()
                    ? "Hide this object. It stays in the scene with all its settings, and just stops being drawn."
                    : "Show this object again.";
        }

        private int eyeX() {
            return getX() + getWidth() - PADDING - ICON_SIZE;
        }

        /** X of the action icon next to the eye. */
        private int firstActionX() {
            return eyeX() - ICON_GAP - ICON_SIZE;
        }

        private void drawIcon(
                GuiGraphicsExtractor graphics, Identifier icon,
                int x, int y, int mouseX, int mouseY, boolean hovered, String tooltip
        ) {
            // Hit testing uses only the horizontal position. The row's hovered flag covers the
            // vertical position.
            if (hovered && isOverIcon(x, mouseX)) {
                graphics.fill(x - ICON_INSET, y - ICON_INSET, x + ICON_SIZE + ICON_INSET, y + ICON_SIZE + ICON_INSET, OtsTheme.SURFACE_HOVERED);
                graphics.setTooltipForNextFrame(font, font.split(Component.literal(tooltip), TOOLTIP_WIDTH), mouseX, mouseY);
            }
            OtsIcons.draw(graphics, icon, x, y, ICON_SIZE, ICON_SIZE);
        }

        private boolean isOverIcon(int iconX, double mouseX) {
            return mouseX >= iconX - ICON_INSET && mouseX < iconX + ICON_SIZE + ICON_INSET;
        }

        private void drawThumbnail(GuiGraphicsExtractor graphics, int x, int y) {
            Optional<Identifier> texture = object.hasSource() ? SceneThumbnails.texture(object) : Optional.empty();
            if (texture.isPresent()) {
                graphics.blit(texture.get(), x, y, x + THUMBNAIL_SIZE, y + THUMBNAIL_SIZE, 0.0F, 1.0F, 0.0F, 1.0F);
            } else {
                OtsTheme.drawBox(graphics, x, y, THUMBNAIL_SIZE, THUMBNAIL_SIZE, 1, PLACEHOLDER_COLOR);
            }
        }

        /**
         * Clips text to maxWidth, ending it with an ellipsis when it had to be shortened.
         */
        private String clip(String text, int maxWidth) {
            // Clipping only happens when the text is too wide. The ellipsis width is taken from
            // the space, and the result is never below zero.
            if (font.width(text) <= maxWidth) {
                return text;
            }
            return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width(ELLIPSIS))) + ELLIPSIS;
        }

        /**
         * The object's load state as a display suffix, or null once fully loaded at its current
         * format version — the common case stays unannotated.
         */
        private String statusSuffix() {
            // The order matters: missing source comes before loading, and loading comes before
            // older version. statusColor must use the same order.
            if (object.isSourceMissing()) {
                return LOAD_FAILED_SUFFIX;
            }
            if (!object.hasSource()) {
                return LOADING_SUFFIX;
            }
            return object.loadedFromVersion() != null ? OLDER_VERSION_SUFFIX : null;
        }

        private int statusColor() {
            if (object.isSourceMissing()) {
                return LOAD_FAILED_COLOR;
            }
            // If statusSuffix returns null, this colour is never used.
            return object.hasSource() ? OLDER_VERSION_COLOR : PENDING_COLOR;
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // Everything from the eye's hover box to the row's right end toggles visibility. This
            // is checked before the action icons.
            if (event.x() >= eyeX() - ICON_INSET) {
                object.setVisible(!object.isVisible());
                return true;
            }
            List<IconAction> iconActions = iconActions();
            int actionX = firstActionX();
            // The action icons are walked with the same positions used when drawing them. If the
            // spacing changes in one place, it has to change in the other too.
            for (int i = iconActions.size() - 1; i >= 0; i -= 1) {
                if (isOverIcon(actionX, event.x())) {
                    iconActions.get(i).onClick().run();
                    return true;
                }
                actionX -= ICON_SIZE + 2 * ICON_INSET;
            }
            // Clicking a row, even the selected one, selects it and notifies the screen.
            OtsClientState.select(object.id());
            ObjectListWidget.this.setSelected(this);
            ObjectListWidget.this.onSelectionChanged.run();
            return true;
        }

        @Override
        public Component getNarration() {
            String suffix = statusSuffix();
            String label = suffix == null ? object.name() : object.name() + suffix;
            // Narration adds the hidden state, which the screen shows only by dimming the name.
            return Component.literal(object.isVisible() ? label : label + " (Hidden)");
        }
    }

    /**
     * A generation in flight, drawn with {@link AiGeneratingIndicator}. Display-only, so clicking
     * it never changes the selection.
     */
    public final class PendingEntry extends Entry {
        private final ActiveGeneration generation;

        PendingEntry(ActiveGeneration generation) {
            this.generation = generation;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            int x = getContentX() + PADDING;
            AiGeneratingIndicator.draw(graphics, font, new IndicatorFrame(
                    x,
                    getY(),
                    getX() + getWidth() - PADDING - x,
                    getHeight(),
                    generation.label(),
                    IndicatorClock.seconds(),
                    generation.progress()
            ));
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // Not selectable, so the click is not claimed.
            return false;
        }

        @Override
        public Component getNarration() {
            return Component.literal(generation.label());
        }
    }

    /**
     * A clickable action shown on the selected row — glyph, hover tooltip, and the handler to run.
     */
    private record IconAction(Identifier icon, String tooltip, Runnable onClick) {}

}
