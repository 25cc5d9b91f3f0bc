// Stand-in for Minecraft's MutableComponent: a component whose style can be set; nothing draws the style, so
// only the text is kept.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class MutableComponent implements Component {
    private final String text;

    MutableComponent(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public MutableComponent copy() {
        return new MutableComponent(text);
    }

    public MutableComponent setStyle(Style style) {
        return this;
    }

    public MutableComponent withColor(int color) {
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        return this;
    }
}
