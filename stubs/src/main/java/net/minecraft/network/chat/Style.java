// Stand-in for Minecraft's Style: bold and underline of chat text; nothing draws them, so none is kept.
package net.minecraft.network.chat;

public final class Style {
    public static final Style EMPTY = new Style();

    private Style() {
    }

    public Style withBold(Boolean bold) {
        return this;
    }

    public Style withUnderlined(Boolean underlined) {
        return this;
    }
}
