// Stand-in for Minecraft's Style: colour, bold and underline of chat text.
package net.minecraft.network.chat;

public record Style(Integer color, boolean bold, boolean underlined) {
    public static final Style EMPTY = new Style(null, false, false);

    public Style withBold(Boolean bold) {
        return new Style(color, bold, underlined);
    }

    public Style withUnderlined(Boolean underlined) {
        return new Style(color, bold, underlined);
    }

    public Style withColor(int color) {
        return new Style(color, bold, underlined);
    }
}
