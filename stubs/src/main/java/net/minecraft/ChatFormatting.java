// Stand-in for Minecraft's ChatFormatting: the chat colours and styles the mod names.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY(0x555555),
    GRAY(0xAAAAAA),
    YELLOW(0xFFFF55),
    BOLD(null),
    UNDERLINE(null);

    private final Integer color;

    ChatFormatting(Integer color) {
        this.color = color;
    }

    /** The text colour, or null for a style. */
    public Integer getColor() {
        return color;
    }
}
