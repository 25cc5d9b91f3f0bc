package pribevo.ots.client.ui;

import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * A scrolling, single-select list of files with indented, non-selectable folder headers. Backs the
 * import browser.
 */
public final class ImportBrowserListWidget extends ObjectSelectionList<ImportBrowserListWidget.Entry> {
    private static final int ITEM_HEIGHT = 14;
    private static final int INDENT_WIDTH = 8;
    private static final int FOLDER_COLOR = 0xFFAAAAAA;
    private static final int FILE_COLOR = 0xFFFFFFFF;
    /**
     * The alpha byte is 0x80, so the highlight is half transparent over the row.
     */
    private static final int SELECTED_COLOR = 0x8033AAFF;

    private final Font font;
    private final List<String> allPaths = new ArrayList<>();
    private final Consumer<Optional<String>> onSelectionChanged;

    private String filter = "";
    /** The selection to restore on the next rebuild, deferred until entries exist. */
    private String pendingSelection;

    public ImportBrowserListWidget(
        Minecraft client,
        Font font,
        int width,
        int height,
        int y,
        Collection<String> paths,
        String initialSelection,
        Consumer<Optional<String>> onSelectionChanged
    ) {
        super(client, width, height, y, ITEM_HEIGHT);
        this.font = font;
        this.onSelectionChanged = onSelectionChanged;
        // Deferred because there are no rows to select yet; rebuild resolves it into a real
        // selection.
        pendingSelection = initialSelection;
        allPaths.addAll(paths);
        rebuild();
    }

    public void setFilter(String filter) {
        this.filter = filter.toLowerCase(Locale.ROOT);
        rebuild();
    }

    public Optional<String> selectedPath() {
        Entry entry = getSelected();
        return entry == null ? Optional.empty() : Optional.of(entry.path);
    }

    @Override
    public int getRowWidth() {
        // Leave a small gutter between the scroll grabber and the right edge of the panel.
        return getWidth() - 6;
    }

    /**
     * Rebuilds rows from the (filtered) paths, emitting a folder header whenever the directory
     * chain changes, and preserves the selection — by path — when it survives the filter. Keying on
     * the path (not the row instance) matters because selection uses identity comparison.
     */
    private void rebuild() {
        // The live selection wins; the deferred one only applies on the first build, before rows exist.
        String previousSelection = selectedPath().orElse(pendingSelection);
        // Cleared so a stale initial selection cannot come back after the user deselects or
        // filters it away.
        pendingSelection = null;
        clearEntries();
        List<String> visible = filter.isEmpty()
            ? allPaths
            : allPaths.stream().filter(p -> p.toLowerCase(Locale.ROOT).contains(filter)).toList();
        Entry toReselect = null;
        // Tracks the previous file's directories so only those that differ get new headers.
        String[] prevDirs = new String[0];
        for (String path : visible) {
            String[] parts = path.split("/");
            // Every path part but the last is a directory; a path with no slash has none and sits
            // at depth 0.
            String[] dirs = Arrays.copyOf(parts, parts.length - 1);
            int common = 0;
            // Counts the shared leading directories: after a/b/x, the path a/c/y shares one, so
            // only a "/c/" header at depth 1 is added.
            while (common < dirs.length && common < prevDirs.length && dirs[common].equals(prevDirs[common])) {
                common++;
            }
            for (int depth = common; depth < dirs.length; depth++) {
                addEntry(new Entry("/" + dirs[depth] + "/", depth, true, null));
            }
            Entry fileEntry = new Entry(parts[parts.length - 1], dirs.length, false, path);
            addEntry(fileEntry);
            if (path.equals(previousSelection)) {
                toReselect = fileEntry;
            }
            prevDirs = dirs;
        }
        // Passing null clears the selection when the previous path is filtered out.
        setSelected(toReselect);
        // Listeners are told of the loss only if something had been selected; a rebuild with no
        // selection stays silent.
        if (toReselect == null && previousSelection != null) {
            onSelectionChanged.accept(Optional.empty());
        }
    }

    public final class Entry extends ObjectSelectionList.Entry<Entry> {
        private final String label;
        private final int depth;
        private final boolean folder;
        private final String path;

        Entry(String label, int depth, boolean folder, String path) {
            this.label = label;
            this.depth = depth;
            this.folder = folder;
            this.path = path;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partial) {
            if (this == getSelected()) {
                graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), SELECTED_COLOR);
            }
            int textX = getContentX() + depth * INDENT_WIDTH;
            int textY = getContentYMiddle() - font.lineHeight / 2;
            graphics.text(font, label, textX, textY, folder ? FOLDER_COLOR : FILE_COLOR);
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // Folder headers never take selection, so selectedPath() always returns a file path.
            if (folder) {
                return false;
            }
            setSelected(this);
            onSelectionChanged.accept(Optional.of(path));
            return true;
        }

        @Override
        public Component getNarration() {
            return Component.literal(label);
        }
    }
}
