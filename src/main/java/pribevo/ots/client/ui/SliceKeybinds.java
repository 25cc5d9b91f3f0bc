package pribevo.ots.client.ui;

import pribevo.ots.client.platform.ClientPlatform;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

/**
 * Keybinds for the slice viewer ({@link SliceViewerController}). Defaults are Page Up/Page Down.
 */
public final class SliceKeybinds {
    /**
     * Shared by both bindings; created during class initialisation, before the mappings that
     * reference it.
     */
    private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath("ots", "slice_viewer"));

    /**
     * Static initialisers run in declaration order, so CATEGORY is already set when these call
     * register.
     */
    public static final KeyMapping LAYER_UP = register("slice_layer_up", GLFW.GLFW_KEY_PAGE_UP);
    public static final KeyMapping LAYER_DOWN = register("slice_layer_down", GLFW.GLFW_KEY_PAGE_DOWN);

    private SliceKeybinds() {
    }

    public static void init() {
        // Triggers class load, which registers the bindings.
    }

    private static KeyMapping register(String name, int glfwKey) {
        return ClientPlatform.get().registerKeyMapping(
                new KeyMapping("key.ots." + name, glfwKey, CATEGORY));
    }
}
