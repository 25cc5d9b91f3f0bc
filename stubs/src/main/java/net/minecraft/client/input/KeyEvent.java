// Stand-in for Minecraft's key press event: a GLFW key code and modifier bits.
package net.minecraft.client.input;

public record KeyEvent(int key, int modifiers) implements InputWithModifiers {
}
