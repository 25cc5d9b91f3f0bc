// Stand-in for Minecraft's ChatFormatting: the chat colours and styles the mod names.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY,
    GRAY,
    YELLOW,
    BOLD,
    UNDERLINE
}
