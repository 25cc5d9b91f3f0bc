/*
 * A scrollable selection list of palette library entries, each row showing the name, a Built-in or
 * other-version tag, the block count at the right, and an optional description cut to fit below.
 * setPalettes replaces every row and clears the selection, and both it and a row click report the
 * current choice through onSelectionChanged, so the owner hears Optional.empty after each refill
 * and the clicked palette after each click.
 */
package pribevo.ots.client.ui;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import pribevo.ots.client.atlas.PaletteLibrary;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Lists palettes, built-in and saved, one row each; clicking a row selects it. */
public final class SavedPaletteListWidget extends ObjectSelectionList<SavedPaletteListWidget.Entry> {
	/**
	 * Tall enough for a two-line row: with the font's 9 px line height, two lines plus LINE_GAP
	 * take 19 px.
	 */
	private static final int ITEM_HEIGHT = 24;
	private static final int PADDING = 4;
	private static final int LINE_GAP = 1;

	/**
	 * Drawn right after the name, so it carries its own leading space.
	 */
	private static final String OTHER_VERSION_SUFFIX = " (Other version)";
	private static final String BUILT_IN_LABEL = "Built-in";

	private final Font font;
	private final Consumer<Optional<PaletteLibrary.Entry>> onSelectionChanged;

	public SavedPaletteListWidget(
		Minecraft client,
		Font font,
		int width,
		int height,
		int y,
		Consumer<Optional<PaletteLibrary.Entry>> onSelectionChanged
	) {
		super(client, width, height, y, ITEM_HEIGHT);
		this.font = font;
		this.onSelectionChanged = onSelectionChanged;
	}

	public void setPalettes(List<PaletteLibrary.Entry> palettes) {
		clearEntries();
		for (PaletteLibrary.Entry palette : palettes) {
			addEntry(new Entry(palette));
		}
		// Refilling the list always clears the selection.
		setSelected(null);
		// Sent even when the list was already empty or nothing was selected.
		onSelectionChanged.accept(Optional.empty());
	}

	@Override
	public int getRowWidth() {
		return getWidth() - 6;
	}

	public final class Entry extends ObjectSelectionList.Entry<Entry> {
		private final PaletteLibrary.Entry palette;

		Entry(PaletteLibrary.Entry palette) {
			this.palette = palette;
		}

		@Override
		public void extractContent(
			GuiGraphicsExtractor graphics,
			int mouseX,
			int mouseY,
			boolean hovered,
			float partialTick
		) {
			// The selected row gets a translucent accent fill behind its text.
			if (this == SavedPaletteListWidget.this.getSelected()) {
				graphics.fill(
					getX(),
					getY(),
					getX() + getWidth(),
					getY() + getHeight(),
					OtsTheme.ACCENT_FILL
				);
			}

			// Rows with a description take two lines, centred as a block.
			String second = secondLine();
			// Example: a 9 px line height gives 19 px for two lines, so the name starts 9 px above
			// the row's middle; one line starts 4 px above.
			int blockHeight = second == null ? font.lineHeight : 2 * font.lineHeight + LINE_GAP;
			int textX = getContentX() + PADDING;
			int textY = getContentYMiddle() - blockHeight / 2;
			graphics.text(font, palette.name(), textX, textY, OtsTheme.TEXT);

			int nameEnd = textX + font.width(palette.name());
			// A built-in palette never shows the other-version tag, even if both flags are set.
			if (palette.builtIn()) {
				graphics.text(font, BUILT_IN_LABEL, nameEnd + 4, textY, OtsTheme.ACCENT);
			} else if (palette.fromAnotherVersion()) {
				graphics.text(font, OTHER_VERSION_SUFFIX, nameEnd, textY, OtsTheme.WARNING_TEXT);
			}

			// "1 block" but "0 blocks" and "2 blocks".
			String count = palette.blockCount() + (palette.blockCount() == 1 ? " block" : " blocks");
			// Right-aligned, PADDING in from the row's content edge.
			int countX = getContentX() + getContentWidth() - PADDING - font.width(count);
			graphics.text(font, count, countX, textY, OtsTheme.MUTED_TEXT);

			if (second != null) {
				// The description is cut to the room left of the count, never wrapped.
				int room = countX - textX - 4;
				graphics.text(
					font,
					font.plainSubstrByWidth(second, room),
					textX,
					textY + font.lineHeight + LINE_GAP,
					OtsTheme.MUTED_TEXT
				);
			}
		}

		/**
		 * A blank or null description counts as none, so the row stays one centred line.
		 */
		private String secondLine() {
			return palette.description() == null || palette.description().isBlank()
				? null
				: palette.description();
		}

		@Override
		public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
			// Any mouse button selects the row, and a double click is handled like a single click;
			// returning true consumes the click.
			SavedPaletteListWidget.this.setSelected(this);
			onSelectionChanged.accept(Optional.of(palette));
			return true;
		}

		@Override
		public Component getNarration() {
			// Narrates only the name, not the tag or count.
			return Component.literal(palette.name());
		}
	}
}
