package pribevo.ots.client.mask;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The full-screen draw overlay shown while mask mode is active. Mouse events carry the button in
 * {@link MouseButtonEvent#button()}.
 */
public final class MaskDrawScreen extends Screen {

	/** Distance of the hint line from the screen edges. */
	private static final int HINT_MARGIN = 6;

	/**
	 * This title serves as the screen's narration title. It is not drawn, because the hint is the
	 * only widget.
	 */
	public MaskDrawScreen() {
		super(Component.literal("ObjToSchematic: Mask"));
	}

	/** Doesn't pause single-player while open. */
	@Override
	public boolean isPauseScreen() {
		// Returning false keeps the world ticking and rendering behind the overlay.
		return false;
	}

	@Override
	protected void init() {
		// Built in init(), which runs again on resize and so places the hint at the new width and
		// height. A rebound undo key also appears the next time the screen opens.
		final String hint = "§fDrag§7 Add  §fRight-drag§7 Subtract  §f"
				+ keyName(MaskKeybinds.UNDO_MASK) + "§7 Undo  §fEsc§7 Leave";
		final Component hintText = Component.literal(hint);
		final int hintWidth = font.width(hintText);
		addRenderableWidget(new StringWidget(
				width - hintWidth - HINT_MARGIN, height - font.lineHeight - HINT_MARGIN,
				hintWidth, font.lineHeight, hintText, font));
	}

	/** The bound key's display name, read live from the (rebindable) mapping. */
	private static String keyName(final KeyMapping keybind) {
		return keybind.getTranslatedKeyMessage().getString();
	}

	/** Paints no background, only the mask overlay, so the world stays visible. */
	@Override
	public void extractBackground(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
			final float partialTick) {
		MaskController.maskingObject().ifPresent(object -> MaskOverlayPainter.paint(graphics, object));
	}

	@Override
	public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
		// The screen holds no stroke state of its own; all clicks go to MaskController.
		return MaskController.onMouseClicked(event.x(), event.y(), event.button());
	}

	@Override
	public boolean mouseDragged(final MouseButtonEvent event, final double dragX, final double dragY) {
		return MaskController.onMouseDragged(event.x(), event.y());
	}

	@Override
	public boolean mouseReleased(final MouseButtonEvent event) {
		// Always consumed, even with no stroke pending, so the release never reaches the default
		// Screen handling.
		MaskController.onMouseReleased();
		return true;
	}

	@Override
	public boolean keyPressed(final KeyEvent event) {
		// The screen receives key events, so the undo keybind is handled here.
		if (MaskKeybinds.UNDO_MASK.matches(event)) {
			MaskController.undoLastMask();
			return true;
		}
		// Passes other keys on, so Escape reaches the default handling, which closes the screen
		// through onClose.
		return super.keyPressed(event);
	}

	/** Escape also lands here, leaving mask mode. */
	@Override
	public void onClose() {
		// The parent closes the screen first; exit() then finds no MaskDrawScreen to close and
		// only clears state.
		super.onClose();
		MaskController.exit();
	}

}
