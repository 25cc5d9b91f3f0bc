// Stand-in for Minecraft's SharedSuggestionProvider: a command source, and suggestion helpers that keep candidates starting with the typed text.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String candidate : candidates) {
            if (candidate.toLowerCase(Locale.ROOT).startsWith(typed)) builder.suggest(candidate);
        }
        return builder.buildFuture();
    }

    /** Ids match on the full id or, for "minecraft", on the path alone. */
    static CompletableFuture<Suggestions> suggestResource(Iterable<Identifier> ids, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (Identifier id : ids) {
            if (id.toString().startsWith(typed) || id.getNamespace().equals("minecraft") && id.getPath().startsWith(typed)) {
                builder.suggest(id.toString());
            }
        }
        return builder.buildFuture();
    }

    /** Each coordinate triple, whole, when it extends the typed text and {@code validator} accepts it. */
    static CompletableFuture<Suggestions> suggestCoordinates(String remaining, Collection<TextCoordinates> coordinates,
                                                             SuggestionsBuilder builder, Predicate<String> validator) {
        for (TextCoordinates triple : coordinates) {
            String text = triple.x() + " " + triple.y() + " " + triple.z();
            if (text.startsWith(remaining) && validator.test(text)) builder.suggest(text);
        }
        return builder.buildFuture();
    }

    record TextCoordinates(String x, String y, String z) {
        public static final TextCoordinates DEFAULT_GLOBAL = new TextCoordinates("~", "~", "~");
    }
}
