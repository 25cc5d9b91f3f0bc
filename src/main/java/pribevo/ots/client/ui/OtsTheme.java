/*
 * Holds the ARGB colours and marker thickness shared by the mod's UI, plus two fill-based helpers
 * that draw with them: a hollow outline and a two pixel drop shadow.
 */
package pribevo.ots.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class OtsTheme {
	public static final int ACCENT = 0xFF31AEC5;
	/**
	 * Same RGB as ACCENT, with alpha 0x40 instead of 0xFF, so it tints what lies beneath.
	 */
	public static final int ACCENT_FILL = 0x4031AEC5;
	public static final int ACCENT_GREEN = 0xFF1F9D7A;
	public static final int ACCENT_YELLOW = 0xFFC5BF3D;
	public static final int TEXT = 0xFFFFFFFF;
	public static final int MUTED_TEXT = 0xFF9A9A9A;
	public static final int DISABLED_TEXT = 0xFF6E6E6E;
	public static final int WARNING_TEXT = 0xFFFFAA00;
	public static final int ERROR_TEXT = 0xFFFF5555;
	public static final int SURFACE = 0xFF1E1E1E;
	public static final int SURFACE_RAISED = 0xFF2A2A2A;
	public static final int SURFACE_HOVERED = 0xFF3A3A3A;
	public static final int BORDER = 0xFF555555;
	public static final int SHADOW = 0x80000000;
	public static final int MARKER_THICKNESS = 2;

	private OtsTheme() {
	}

	public static void drawBox(
		GuiGraphicsExtractor graphics, int x, int y, int width, int height, int thickness, int color
	) {
		// Top and bottom strips span the full width; the side strips run only between them, so no
		// corner pixel is filled twice, which would darken it with a translucent colour.
		graphics.fill(x, y, x + width, y + thickness, color);
		// Example: height 6 with thickness 1 fills rows y to y+1 at the top, y+5 to y+6 at the
		// bottom, and the sides cover y+1 to y+5.
		graphics.fill(x, y + height - thickness, x + width, y + height, color);
		graphics.fill(x, y + thickness, x + thickness, y + height - thickness, color);
		graphics.fill(x + width - thickness, y + thickness, x + width, y + height - thickness, color);
	}

	public static void drawShadow(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
		// Bottom strip sits just below the box, shifted 2 px right.
		graphics.fill(x + 2, y + height, x + width + 2, y + height + 2, SHADOW);
		// Right strip starts 2 px down and stops at y+height, where the bottom strip begins, so
		// the two never overlap at the corner.
		graphics.fill(x + width, y + 2, x + width + 2, y + height, SHADOW);
	}
}
