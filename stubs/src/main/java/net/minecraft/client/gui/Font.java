// Stand-in for Minecraft's font: a fixed-width metric (6 px a character, 9 px a line); § formatting codes
// take no width.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        String plain = strip(text);
        // Every code point counts 6 px, unlike Minecraft's font, whose glyph widths vary.
        return plain.codePointCount(0, plain.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** The longest start of {@code text} that fits in {@code maxWidth}. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int used = 0;
        int end = 0;
        while (end < text.length()) {
            if (text.charAt(end) == '§') {
                end = Math.min(text.length(), end + 2);
                continue;
            }
            if (used + CHAR_WIDTH > maxWidth) {
                break;
            }
            used += CHAR_WIDTH;
            end += Character.charCount(text.codePointAt(end));
        }
        return text.substring(0, end);
    }

    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String line : wrap(text.getString(), maxWidth)) {
            lines.add(new Line(line));
        }
        return lines;
    }

    /** Word-wraps {@code text} into lines no wider than {@code maxWidth} (a longer word gets its own line). */
    public List<String> wrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                // A word wider than maxWidth stays whole on its line, while Minecraft's splitter
                // breaks it.
                if (!line.isEmpty() && width(candidate) > maxWidth) {
                    lines.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(candidate);
                }
            }
            lines.add(line.toString());
        }
        return lines;
    }

    /** One wrapped line of a tooltip. */
    private record Line(String text) implements FormattedCharSequence {
    }

    /** {@code text} without its § formatting codes. */
    public static String strip(String text) {
        return text.replaceAll("§.?", "");
    }
}
