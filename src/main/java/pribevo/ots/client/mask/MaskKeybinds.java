package pribevo.ots.client.mask;

import pribevo.ots.client.platform.ClientPlatform;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

/** Keybinds for the mask tool: enter/leave the draw mode, and undo the last mask. */
public final class MaskKeybinds {

	/**
	 * All mask keybinds are grouped under the "ots:mask" category on the controls screen.
	 */
	private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(
			Identifier.fromNamespaceAndPath("ots", "mask"));

	/** M by default. */
	public static final KeyMapping MASK_MODE = register("mask_mode", GLFW.GLFW_KEY_M);
	/** Backspace by default: drops the most recently committed mask. */
	public static final KeyMapping UNDO_MASK = register("undo_mask", GLFW.GLFW_KEY_BACKSPACE);

	private MaskKeybinds() {
	}

	/** Forces class loading so the holder's registrations run at mod init. */
	public static void init() {
	}

	private static KeyMapping register(final String name, final int glfwKey) {
		// Keys get translation names of the form "key.ots.<name>", such as "key.ots.mask_mode".
		return ClientPlatform.get().registerKeyMapping(new KeyMapping("key.ots." + name, glfwKey, CATEGORY));
	}

}
