/*
 * Registers one key mapping in the ots ui category when the class first loads: the object manager
 * screen key, with P as its default. Calling init only forces that load.
 */
package pribevo.ots.client.ui;

import pribevo.ots.client.platform.ClientPlatform;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

/** Keybinds for client UI. */
public final class UiKeybinds {
    private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath("ots", "ui")
    );

    public static final KeyMapping OBJECT_MANAGER_SCREEN =
            register("object_manager_screen", GLFW.GLFW_KEY_P);

    private UiKeybinds() {
    }

    public static void init() {
        // Triggers class load, which registers the bindings.
    }

    private static KeyMapping register(String name, int glfwKey) {
        // The translation key becomes key.ots.object_manager_screen.
        return ClientPlatform.get().registerKeyMapping(new KeyMapping("key.ots." + name, glfwKey, CATEGORY));
    }
}
