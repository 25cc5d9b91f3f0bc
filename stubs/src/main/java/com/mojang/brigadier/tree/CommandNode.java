// Stand-in for Brigadier's command tree nodes: a literal (no type) or an argument node with children.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final SuggestionProvider<S> suggestions;
    private Command<S> command;
    private final List<CommandNode<S>> children = new ArrayList<>();

    public CommandNode(String name, ArgumentType<?> type, SuggestionProvider<S> suggestions, Command<S> command) {
        this.name = name;
        this.type = type;
        this.suggestions = suggestions;
        this.command = command;
    }

    public String name() {
        return name;
    }

    public Command<S> command() {
        return command;
    }

    public List<CommandNode<S>> children() {
        return children;
    }

    /** Adds {@code node}, merging it into a literal of the same name already present. */
    public void addChild(CommandNode<S> node) {
        // Only literals merge here. Brigadier merges any child of the same name, so here a second
        // argument node with an existing name is added alongside it.
        for (CommandNode<S> child : children) {
            if (child.type == null && node.type == null && child.name.equals(node.name)) {
                if (node.command != null) child.command = node.command;
                node.children.forEach(child::addChild);
                return;
            }
        }
        children.add(node);
        children.sort(Comparator.comparing(child -> child.type != null));
    }

    /** Reads this node's token; a literal gives null, an argument its parsed value. */
    public Object parse(StringReader reader) throws CommandSyntaxException {
        if (type != null) return type.parse(reader);
        String input = reader.getString();
        int end = reader.getCursor() + name.length();
        if (!input.startsWith(name, reader.getCursor()) || (end < input.length() && input.charAt(end) != ' ')) {
            throw new CommandSyntaxException("Expected '" + name + "'");
        }
        reader.setCursor(end);
        return null;
    }

    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder)
            throws CommandSyntaxException {
        if (type == null) {
            if (name.startsWith(builder.getRemaining())) builder.suggest(name);
            return builder.buildFuture();
        }
        return suggestions != null ? suggestions.getSuggestions(context, builder) : type.listSuggestions(context, builder);
    }
}
