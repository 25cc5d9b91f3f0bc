/*
 * Keeps a master list of block names sorted by average colour and rebuilds the visible entries
 * from it whenever the names or the filter change. The filter is either a case-insensitive
 * substring or a tag query resolved to a member set; matchesFilter drives refresh, visibleCount
 * and the bulk selection helpers alike. The toggled selection and the suppressed set are read by
 * rows at draw time, so changing them needs no rebuild, unlike the names and the filter.
 */
package pribevo.ots.client.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import pribevo.ots.client.atlas.BlockTagIndex;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** Scrollable block-name list with a live filter, per-row item icons, and toggleable selection. */
public final class BlockNameListWidget extends ObjectSelectionList<BlockNameListWidget.Entry> {
    private static final int ICON_SIZE = 16;
    private static final int ITEM_HEIGHT = 18;
    private static final int ICON_GAP = 4;
    private static final int SUPPRESSED_COLOR = 0xFF888888;
    private static final int TOOLTIP_HEADING_COLOR = 0xC5BF3D;
    private static final int TOOLTIP_WIDTH = 220;

    private final Font font;
    /**
     * Full colour-sorted list; the entries mirror only its filtered subset.
     */
    private final List<String> allNames = new ArrayList<>();
    /**
     * Selection; it may hold names hidden by the current filter, which stay selected.
     */
    private final Set<String> highlighted = new LinkedHashSet<>();
    /** Names shown as filtered out by the current Texture Smoothness setting. */
    private final Set<String> suppressed = new LinkedHashSet<>();
    private String filter = "";
    /**
     * Non-null only while a tag query is active, and then it alone decides matching in place of
     * the substring.
     */
    private Set<String> tagMembers;
    private PointerOcclusion occlusion = PointerOcclusion.NONE;

    public BlockNameListWidget(Minecraft client, Font font, int width, int height, int y) {
        super(client, width, height, y, ITEM_HEIGHT);
        this.font = font;
    }

    /** Replaces the list contents, clearing any prior highlight. */
    public void setNames(Collection<String> names) {
        allNames.clear();
        allNames.addAll(names);
        // Sorting before refresh makes the entries appear in colour order; suppressed names are
        // left as they are.
        sortByHue();
        highlighted.clear();
        refresh();
    }

    /** Adds names to the list, skipping duplicates. */
    public void addNames(Collection<String> names) {
        for (String name : names) {
            // Checked against the growing list, so repeats within names are skipped too; each
            // check scans the list.
            if (!allNames.contains(name)) {
                allNames.add(name);
            }
        }
        // Resorting keeps added names in colour order, and the selection is kept.
        sortByHue();
        refresh();
    }

    /** Removes names from the list, also clearing any highlight on them. */
    public void removeNames(Collection<String> names) {
        // Removal keeps the remaining order, so no resort is needed.
        allNames.removeAll(names);
        highlighted.removeAll(names);
        refresh();
    }

    /** Accepts a plain substring or a tag query. */
    public void setFilter(String text) {
        String trimmed = text.trim();
        // A tag query clears the substring filter, so only tag membership decides visibility.
        if (BlockTagIndex.isTagQuery(trimmed)) {
            this.filter = "";
            this.tagMembers = BlockTagIndex.get().blockNames(BlockTagIndex.tagQuery(trimmed));
        } else {
            this.filter = trimmed.toLowerCase(Locale.ROOT);
            this.tagMembers = null;
        }
        refresh();
    }

    /** Sets which parts of this list a modal overlay covers, so tooltips don't leak through. */
    public void setOcclusion(PointerOcclusion occlusion) {
        this.occlusion = occlusion;
    }

    /** Names shown as filtered out by Texture Smoothness; replaces any previous set. */
    public void setSuppressed(Collection<String> suppressedNames) {
        suppressed.clear();
        // No refresh is needed because rows look this set up each frame.
        suppressed.addAll(suppressedNames);
    }

    public List<String> allNames() {
        return List.copyOf(allNames);
    }

    public int visibleCount() {
        // Uses the same test as refresh against the master list, without building entries.
        return (int) allNames.stream().filter(this::matchesFilter).count();
    }

    public Set<String> selectedNames() {
        return Set.copyOf(highlighted);
    }

    /** Adds all currently visible (filtered) entries to the selection. */
    public void selectAllFiltered() {
        // Entries aren't rebuilt, since the highlight is read from the set when drawn.
        for (String name : allNames) {
            if (matchesFilter(name)) {
                highlighted.add(name);
            }
        }
    }

    /** Removes all currently visible (filtered) entries from the selection. */
    public void deselectAllFiltered() {
        // Names hidden by the filter keep their selection.
        for (String name : allNames) {
            if (matchesFilter(name)) {
                highlighted.remove(name);
            }
        }
    }

    /** Orders by average colour — greys first by brightness, then hues going around the rainbow. */
    private void sortByHue() {
        // Colour is looked up for both names on every comparison. Greys come first, darkest to
        // brightest, then coloured names by ascending hue; equal keys fall back to the name so the
        // order is deterministic.
        allNames.sort((a, b) -> {
            Swatch sa = Swatch.of(BlockSwatches.colour(a));
            Swatch sb = Swatch.of(BlockSwatches.colour(b));
            if (sa.grey() != sb.grey()) {
                return sa.grey() ? -1 : 1;
            }
            int byColour = sa.grey()
                    ? Float.compare(sa.value(), sb.value())
                    : Float.compare(sa.hue(), sb.hue());
            return byColour != 0 ? byColour : a.compareTo(b);
        });
    }

    /** A colour as hue, saturation and brightness. */
    private record Swatch(float hue, float saturation, float value) {
        /** Below this a colour is treated as grey. */
        private static final float GREY_SATURATION = 0.15f;

        static Swatch of(int rgb) {
            // Only the low 24 bits count; any alpha byte is masked away.
            float r = ((rgb >> 16) & 0xFF) / 255f;
            float g = ((rgb >> 8) & 0xFF) / 255f;
            float b = (rgb & 0xFF) / 255f;
            float max = Math.max(r, Math.max(g, b));
            float min = Math.min(r, Math.min(g, b));
            float delta = max - min;
            // A pure grey has no hue, and saturation 0 keeps it in the grey group.
            if (delta == 0f) {
                return new Swatch(0f, 0f, max);
            }
            float hue;
            // Hue is computed in sixths of the circle; red is tested first, so channels tied at
            // the maximum take the earlier branch.
            if (max == r) {
                hue = (g - b) / delta;
            } else if (max == g) {
                hue = 2f + (b - r) / delta;
            } else {
                hue = 4f + (r - g) / delta;
            }
            // Maps into [0,1) and wraps negatives: for 0xFF00FF, (0-1)/1 = -1 becomes -1/6+1 ≈
            // 0.833; for 0xFF8000, 0.502/6 ≈ 0.084.
            hue = (hue / 6f + 1f) % 1f;
            // Saturation is delta over max; for example 0x808060 gives (0.502-0.376)/0.502 ≈ 0.25,
            // above the grey cut-off.
            return new Swatch(hue, delta / max, max);
        }

        boolean grey() {
            return saturation < GREY_SATURATION;
        }
    }

    private boolean matchesFilter(String name) {
        if (tagMembers != null) {
            // Tag membership is an exact match, unlike the lowercased substring test.
            return tagMembers.contains(name);
        }
        return filter.isEmpty() || name.toLowerCase(Locale.ROOT).contains(filter);
    }

    private void refresh() {
        // Entries are recreated, so every refresh resolves the icon of each visible name again.
        clearEntries();
        for (String name : allNames) {
            if (matchesFilter(name)) {
                addEntry(new Entry(name));
            }
        }
    }

    @Override
    public int getRowWidth() {
        // Leave room for the scrollbar.
        return getWidth() - 6;
    }

    public final class Entry extends ObjectSelectionList.Entry<Entry> {
        private final String name;
        private final ItemStack icon;

        Entry(String name) {
            this.name = name;
            this.icon = BlockIcons.forBlockName(name);
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            // The highlight is filled first so the icon and text sit on top.
            if (highlighted.contains(name)) {
                graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), OtsTheme.ACCENT_FILL);
            }

            graphics.item(icon, getContentX(), getContentYMiddle() - ICON_SIZE / 2);

            final boolean isSuppressed = suppressed.contains(name);
            final int textY = getContentYMiddle() - font.lineHeight / 2;
            graphics.text(font, name, getContentX() + ICON_SIZE + ICON_GAP, textY,
                    isSuppressed ? SUPPRESSED_COLOR : OtsTheme.TEXT);

            // The tooltip needs hover, suppression and a pointer outside any region an overlay
            // covers.
            if (hovered && isSuppressed && !occlusion.occludes(mouseX, mouseY)) {
                graphics.setTooltipForNextFrame(font, suppressionTooltip(), mouseX, mouseY);
            }
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // remove returns false when the name wasn't selected, so one click toggles it either
            // way.
            if (!highlighted.remove(name)) {
                highlighted.add(name);
            }
            return true;
        }

        @Override
        public Component getNarration() {
            return Component.literal(name);
        }

        private List<FormattedCharSequence> suppressionTooltip() {
            // Three paragraphs, each wrapped to TOOLTIP_WIDTH pixels, are joined into one tooltip.
            final List<FormattedCharSequence> lines = new ArrayList<>(font.split(
                    Component.literal("Filtered out by Texture Smoothness").withColor(TOOLTIP_HEADING_COLOR),
                    TOOLTIP_WIDTH));
            lines.addAll(font.split(
                    Component.literal("This block's texture is too noisy for the current setting, so nothing in the palette picks it.")
                            .withStyle(ChatFormatting.GRAY),
                    TOOLTIP_WIDTH));
            lines.addAll(font.split(
                    Component.literal("Lower Texture Smoothness to bring it back.")
                            .withStyle(ChatFormatting.DARK_GRAY),
                    TOOLTIP_WIDTH));
            return lines;
        }
    }
}
