// Stand-in for Minecraft's Component: chat text with a style.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, Style.EMPTY);
    }

    static MutableComponent empty() {
        return literal("");
    }

    /** The plain text, styles dropped. */
    String getString();

    Style getStyle();

    MutableComponent copy();
}
