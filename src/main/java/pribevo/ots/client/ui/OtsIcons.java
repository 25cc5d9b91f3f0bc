/*
 * Names the mod's GUI icon textures and draws any of them scaled into a rectangle. Each constant
 * is built once by gui, which turns a short name into a PNG location under the ots namespace, and
 * draw paints the whole texture into the box the caller gives.
 */
package pribevo.ots.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class OtsIcons {
	public static final Identifier PLAYER = gui("icon_user");
	public static final Identifier RESET = gui("icon_reset");
	public static final Identifier VISIBLE = gui("icon_visible");
	public static final Identifier HIDDEN = gui("icon_hidden");
	public static final Identifier TRASH = gui("icon_trash");
	public static final Identifier DUPLICATE = gui("icon_copy");
	public static final Identifier SAVE = gui("icon_save");
	public static final Identifier LINKED = gui("icon_linked");
	public static final Identifier UNLINKED = gui("icon_unlinked");
	public static final Identifier CIRCLE_PLUS = gui("circle-plus");
	public static final Identifier FOLDER_OPEN = gui("folder-open");
	public static final Identifier UPLOAD = gui("icon_upload");
	public static final Identifier SETTINGS = gui("icon_settings");
	public static final Identifier GEM = gui("icon_gem");

	private OtsIcons() {
	}

	/**
	 * Passes corner coordinates, not a size, with texture coordinates running from 0 to 1, so the
	 * full image is stretched to fit width by height.
	 */
	public static void draw(GuiGraphicsExtractor graphics, Identifier texture, int x, int y, int width, int height) {
		graphics.blit(texture, x, y, x + width, y + height, 0.0F, 1.0F, 0.0F, 1.0F);
	}

	private static Identifier gui(String name) {
		// For example "icon_user" becomes ots:textures/gui/icon_user.png; hyphenated names such as
		// circle-plus are passed through as they are.
		return Identifier.fromNamespaceAndPath("ots", "textures/gui/" + name + ".png");
	}
}
