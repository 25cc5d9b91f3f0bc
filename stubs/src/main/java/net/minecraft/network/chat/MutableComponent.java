// Stand-in for Minecraft's MutableComponent: a component whose style can be changed.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class MutableComponent implements Component {
    private final String text;
    private Style style;

    MutableComponent(String text, Style style) {
        this.text = text;
        this.style = style;
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public MutableComponent copy() {
        return new MutableComponent(text, style);
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withColor(int color) {
        style = style.withColor(color);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting format : formats) {
            if (format == ChatFormatting.BOLD) style = style.withBold(true);
            else if (format == ChatFormatting.UNDERLINE) style = style.withUnderlined(true);
            else style = style.withColor(format.getColor());
        }
        return this;
    }

    @Override
    public String toString() {
        return text;
    }
}
