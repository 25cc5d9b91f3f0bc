package pribevo.ots.client.gizmo;

import pribevo.ots.client.platform.ClientPlatform;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

/**
 * Registers the default gizmo keybindings: toggle edit mode, and switching transform mode
 * between translate / rotate / scale.
 */
public final class GizmoKeybinds {
    private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(
        Identifier.fromNamespaceAndPath("ots", "gizmo")
    );

    /**
     * Default keys only; players can rebind them through the registered mappings.
     */
    public static final KeyMapping EDIT_MODE = register("edit_mode", GLFW.GLFW_KEY_G);
    public static final KeyMapping MODE_TRANSLATE = register("mode_translate", GLFW.GLFW_KEY_T);
    public static final KeyMapping MODE_ROTATE = register("mode_rotate", GLFW.GLFW_KEY_R);
    public static final KeyMapping MODE_SCALE = register("mode_scale", GLFW.GLFW_KEY_S);

    private GizmoKeybinds() {}

    /** Call once during client init to force the constants above to be registered with the game. */
    public static void init() {}

    /**
     * The translation key becomes "key.ots." plus name, for example "key.ots.edit_mode".
     */
    private static KeyMapping register(String name, int glfwKey) {
        return ClientPlatform.get().registerKeyMapping(new KeyMapping(
            "key.ots." + name,
            glfwKey,
            CATEGORY
        ));
    }
}
