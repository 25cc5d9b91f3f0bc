// Stand-in for Minecraft's Component: chat text (its style is not kept).
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return literal("");
    }

    /** The plain text, styles dropped. */
    String getString();

    MutableComponent copy();
}
