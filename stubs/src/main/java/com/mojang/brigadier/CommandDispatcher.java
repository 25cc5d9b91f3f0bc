// Stand-in for Brigadier's CommandDispatcher: registers trees, parses a typed line, executes and suggests.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses {@code input} (without the leading slash) and runs the command of the node it ends on. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> end = match(root, input, 0, arguments);
        // Brigadier gives an unknown command and a bad argument separate messages and cursor
        // positions; this stub gives one.
        if (end == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return end.command().run(new CommandContext<>(source, arguments));
    }

    /** Suggestions for the token being typed at the end of {@code input}. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        List<String> texts = new ArrayList<>();
        suggest(root, input, 0, new HashMap<>(), source, texts);
        // Plain sorted strings; Brigadier returns Suggestion objects with ranges, built from a
        // ParseResults.
        return CompletableFuture.completedFuture(new Suggestions(texts.stream().distinct().sorted().toList()));
    }

    // Depth first, literals before arguments: the first path that consumes the whole line and ends
    // on an executable node wins.
    private CommandNode<S> match(CommandNode<S> node, String input, int cursor, Map<String, Object> arguments) {
        for (CommandNode<S> child : node.children()) {
            StringReader reader = new StringReader(input);
            reader.setCursor(cursor);
            Object value;
            try {
                value = child.parse(reader);
            } catch (CommandSyntaxException e) {
                continue;
            }
            if (reader.canRead() && reader.peek() != ' ') continue;
            if (value != null) arguments.put(child.name(), value);
            if (!reader.canRead()) {
                if (child.command() != null) return child;
            } else {
                CommandNode<S> end = match(child, input, reader.getCursor() + 1, arguments);
                if (end != null) return end;
            }
            arguments.remove(child.name());
        }
        return null;
    }

    // Every child offers candidates for the text from the cursor on; the builders keep only those
    // starting with it, so only the token being typed gets any.
    private void suggest(CommandNode<S> node, String input, int cursor, Map<String, Object> arguments,
                         S source, List<String> out) {
        for (CommandNode<S> child : node.children()) {
            try {
                out.addAll(child.listSuggestions(new CommandContext<>(source, new HashMap<>(arguments)),
                        new SuggestionsBuilder(input, cursor)).join().getList());
            } catch (CommandSyntaxException e) {
                // No candidates from this node.
            }
            StringReader reader = new StringReader(input);
            reader.setCursor(cursor);
            try {
                Object value = child.parse(reader);
                if (!reader.canRead() || reader.peek() != ' ') continue;
                if (value != null) arguments.put(child.name(), value);
                suggest(child, input, reader.getCursor() + 1, arguments, source, out);
                arguments.remove(child.name());
            } catch (CommandSyntaxException e) {
                // This branch does not match the typed text.
            }
        }
    }
}
