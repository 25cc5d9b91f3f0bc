// Stand-in for Minecraft's input-with-modifier-keys type (a key or mouse button press).
package net.minecraft.client.input;

public interface InputWithModifiers {
    /** The GLFW modifier bits; bit 0 is Shift. */
    int modifiers();

    default boolean hasShiftDown() {
        return (modifiers() & 1) != 0;
    }
}
