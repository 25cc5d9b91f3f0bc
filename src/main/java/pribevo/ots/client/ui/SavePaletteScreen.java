/*
 * A screen that takes a palette name, warns when it matches an existing saved palette, writes the
 * block list through PaletteLibrary and then returns to the BlockPaletteScreen that opened it.
 * init lays out widgets top to bottom from a running y and wires the name field to refreshForName,
 * which keeps the button's label, its enabled state and the overwrite notice in step with the
 * trimmed name. save repeats the empty check, reports the outcome in a toast and returns to the
 * parent whether the write succeeded or not.
 */
package pribevo.ots.client.ui;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import pribevo.ots.Ots;
import pribevo.ots.client.atlas.PaletteLibrary;
import pribevo.ots.client.io.PalettesFolder;
import pribevo.ots.client.telemetry.Telemetry;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/**
 * Asks for a name before a palette is written to disk. A name is suggested up front.
 */
public final class SavePaletteScreen extends Screen {
	private static final int TITLE_Y = 40;
	private static final int BODY_Y = 58;
	private static final int BODY_WIDTH = 300;
	private static final int FIELD_WIDTH = 220;
	private static final int FIELD_HEIGHT = 20;
	private static final int BUTTON_HEIGHT = 20;
	private static final int GAP = 6;
	private static final int MAX_NAME_LENGTH = 64;

	/**
	 * Screen restored by onClose, both on Cancel and after a save attempt.
	 */
	private final BlockPaletteScreen parent;
	private final List<String> blockNames;
	private final String suggestedName;
	private EditBox nameField;
	private Button saveButton;
	private StringWidget overwriteNotice;

	public SavePaletteScreen(BlockPaletteScreen parent, List<String> blockNames, String suggestedName) {
		super(Component.literal("ObjToSchematic: Save Palette"));
		this.parent = parent;
		// A snapshot, so later edits in the parent don't change what is saved; List.copyOf also
		// throws on null names.
		this.blockNames = List.copyOf(blockNames);
		this.suggestedName = suggestedName;
	}

	@Override
	public boolean isPauseScreen() {
		// Keeps the game running behind this screen in single-player.
		return false;
	}

	@Override
	public void onClose() {
		// Goes back to the palette screen rather than closing every screen.
		minecraft.gui.setScreen(parent);
	}

	@Override
	protected void init() {
		Component title = Component.literal("Save Palette").setStyle(Style.EMPTY.withBold(true));
		int titleWidth = font.width(title);
		addRenderableWidget(new StringWidget((width - titleWidth) / 2, TITLE_Y, titleWidth, font.lineHeight, title, font));

		MultiLineTextWidget body = new MultiLineTextWidget(
			Component.literal(
				"Saves these " + blockNames.size() + " blocks to ots/palettes/ so you can load them onto any object later."
			),
			font
		)
			.setMaxWidth(Math.min(BODY_WIDTH, width - 20))
			.setCentered(true);
		// Centred only after setMaxWidth, because the wrapped width is known only then.
		body.setX((width - body.getWidth()) / 2);
		body.setY(BODY_Y);
		addRenderableWidget(body);

		// Capped to leave a 10 px margin each side: on a 200 px wide screen the field is 180 px.
		int fieldWidth = Math.min(FIELD_WIDTH, width - 20);
		int fieldX = (width - fieldWidth) / 2;
		// Starts below however many lines the body wrapped to, with 6 px extra space.
		int y = body.getY() + body.getHeight() + GAP + 6;

		nameField = new EditBox(font, fieldX, y, fieldWidth, FIELD_HEIGHT, Component.literal("Palette name"));
		nameField.setMaxLength(MAX_NAME_LENGTH);
		nameField.setHint(Component.literal("Palette name…"));
		// Set before the responder is attached, so the suggested name doesn't call refreshForName
		// while saveButton and overwriteNotice are still null.
		nameField.setValue(suggestedName);
		nameField.setResponder(text -> refreshForName());
		addRenderableWidget(nameField);
		setInitialFocus(nameField);

		y += FIELD_HEIGHT + GAP;
		// Starts empty; refreshForName fills it when the name clashes.
		overwriteNotice = new StringWidget(fieldX, y, fieldWidth, font.lineHeight, Component.empty(), font);
		addRenderableWidget(overwriteNotice);
		y += font.lineHeight + GAP + 6;

		saveButton = PrimaryButton.of(fieldX, y, fieldWidth, BUTTON_HEIGHT, "Save", this::save);
		addRenderableWidget(saveButton);
		y += BUTTON_HEIGHT + GAP;
		addRenderableWidget(
			Button.builder(Component.literal("Cancel"), b -> onClose())
				.bounds(fieldX, y, fieldWidth, BUTTON_HEIGHT)
				.tooltip(Tooltip.create(Component.literal(
					"Go back without saving. The palette you were editing is untouched either way."
				)))
				.build()
		);

		// First refresh, once every widget it touches exists, so the suggested name already shows
		// Save or Overwrite.
		refreshForName();
	}

	private void refreshForName() {
		String name = nameField.getValue().trim();
		// The folder is checked only for a non-empty trimmed name.
		boolean overwrites = !name.isEmpty() && PalettesFolder.exists(name);
		saveButton.active = !name.isEmpty();
		saveButton.setMessage(Component.literal(overwrites ? "Overwrite" : "Save"));
		overwriteNotice.setMessage(
			overwrites
				? Component.literal("A palette called '" + name + "' already exists.").withColor(0xFFAA00)
				: Component.empty()
		);
	}

	private void save() {
		String name = nameField.getValue().trim();
		// Repeats the button's guard, since save reads the field again and trims it.
		if (name.isEmpty()) {
			return;
		}
		try {
			// Overwrites only when a palette of that name exists, which the button shows as "Overwrite".
			String fileName = PaletteLibrary.save(name, blockNames, PalettesFolder.exists(name));
			// Records only the palette's size, not its name.
			Telemetry.emit("mod_palette_save", Map.of("palette_size", blockNames.size()));
			BlockPaletteScreen.paletteToast(minecraft, "Palette saved", "ots/palettes/" + fileName);
		} catch (IOException e) {
			Ots.LOGGER.error("Failed to save the palette '{}'", name, e);
			// String.valueOf turns a null exception message into "null" instead of failing.
			BlockPaletteScreen.paletteToast(minecraft, "§cCouldn't save that palette", String.valueOf(e.getMessage()));
		}
		// Reached on success and on failure alike; the toast tells the user which.
		onClose();
	}
}
