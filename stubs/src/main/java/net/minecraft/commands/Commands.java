// Stand-in for Minecraft's Commands: turns an argument parser into a check on suggested text.
package net.minecraft.commands;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Predicate;

public final class Commands {
    private Commands() {
    }

    /** Accepts a text when {@code parser} reads it without error. */
    public static Predicate<String> createValidator(ParseFunction parser) {
        return text -> {
            try {
                parser.parse(new StringReader(text));
                return true;
            } catch (CommandSyntaxException e) {
                return false;
            }
        };
    }

    @FunctionalInterface
    public interface ParseFunction {
        void parse(StringReader reader) throws CommandSyntaxException;
    }
}
