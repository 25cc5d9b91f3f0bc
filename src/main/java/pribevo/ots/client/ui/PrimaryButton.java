package pribevo.ots.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/**
 * A vanilla-looking button that gets a one pixel accent outline while it is active.
 */
public final class PrimaryButton extends Button {
	/** The outline is a single pixel. */
	private static final int OUTLINE_THICKNESS = 1;

	private PrimaryButton(int x, int y, int width, int height, Component label, Runnable onPress) {
		// The Button argument is dropped so callers pass a plain Runnable.
		super(x, y, width, height, label, b -> onPress.run(), DEFAULT_NARRATION);
	}

	public static PrimaryButton of(int x, int y, int width, int height, String label, Runnable onPress) {
		return new PrimaryButton(x, y, width, height, Component.literal(label), onPress);
	}

	/** Chainable, for the buttons that carry a tooltip. */
	public PrimaryButton withTooltip(String tooltip) {
		setTooltip(Tooltip.create(Component.literal(tooltip)));
		return this;
	}

	@Override
	protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// Vanilla sprite and label first so the outline is painted on top of them.
		extractDefaultSprite(graphics);
		extractDefaultLabel(graphics.textRendererForWidget(this, GuiGraphicsExtractor.HoveredTextEffects.NONE));
		// Only an active button gets the outline.
		if (active) {
			OtsTheme.drawBox(
				graphics,
				getX(),
				getY(),
				getWidth(),
				getHeight(),
				OUTLINE_THICKNESS,
				OtsTheme.ACCENT
			);
		}
	}
}
