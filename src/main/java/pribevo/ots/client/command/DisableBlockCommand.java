/*
 * Registers /ots disable with an optional block argument. run resolves the target object from the
 * current ghost-block hit and takes the block from the argument, or else from the block under the
 * crosshair. It then writes the palette without that block through PaletteCommands.setPalette. It
 * returns 1 on a change and 0, after an error message, in every other case. Suggestions offer the
 * looked-at block alone, otherwise the selected object's palette.
 */
package pribevo.ots.client.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import pribevo.ots.client.pick.GhostBlockHit;
import pribevo.ots.client.pick.GhostBlockTarget;
import pribevo.ots.client.platform.OtsCommandSource;
import pribevo.ots.client.scene.OtsClientState;
import pribevo.ots.client.scene.SceneObject;

import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * {@code /ots disable [block]} — removes a block from the targeted object's
 * palette.
 */
public final class DisableBlockCommand {
    private static final String BLOCK_ARGUMENT = "block";

    private DisableBlockCommand() {}

    static <S> LiteralArgumentBuilder<S> build(Function<S, OtsCommandSource> wrap) {
        // The bare literal passes null, which run reads as "use the looked-at block".
        return LiteralArgumentBuilder.<S>literal("disable")
                .executes(context -> run(wrap.apply(context.getSource()), null))
                .then(RequiredArgumentBuilder.<S, Identifier>argument(BLOCK_ARGUMENT, IdentifierArgument.id())
                        .suggests(DisableBlockCommand::suggest)
                        .executes(context -> run(
                                wrap.apply(context.getSource()), context.getArgument(BLOCK_ARGUMENT, Identifier.class))));
    }

    private static int run(OtsCommandSource source, Identifier requested) {
        // The hit is read once and used for both the target and the default name, so both describe
        // the same look.
        Optional<GhostBlockHit> hit = GhostBlockTarget.current();
        Optional<SceneObject> targeted = PaletteCommands.targetObject(hit);
        if (targeted.isEmpty()) {
            source.sendError(PaletteCommands.NO_OBJECT);
            return 0;
        }
        // An explicit argument wins over the hit; its namespace:path string must equal a palette
        // entry exactly.
        Optional<String> name = requested != null
                ? Optional.of(requested.toString())
                : hit.flatMap(DisableBlockCommand::blockName);
        if (name.isEmpty()) {
            source.sendError(Component.literal("Look at a preview block, or name one: /ots disable <block>"));
            return 0;
        }
        SceneObject object = targeted.get();
        String block = name.get();
        List<String> palette = object.blockifySettings().paletteBlockNames();
        if (!palette.contains(block)) {
            source.sendError(Component.literal(block + " is not in " + object.name() + "'s palette."));
            return 0;
        }
        // A palette is never emptied: its last block cannot be disabled.
        if (palette.size() == 1) {
            source.sendError(Component.literal(
                    "Cannot disable " + block + ": it is the only block in " + object.name() + "'s palette."));
            return 0;
        }
        // The filter drops every equal entry, so duplicates go too. For example, [a, b, a] minus a
        // gives [b], reported as "1 blocks left".
        List<String> remaining =
                palette.stream().filter(candidate -> !candidate.equals(block)).toList();
        PaletteCommands.setPalette(object, remaining);
        source.sendFeedback(
                Component.literal("Disabled " + block + " for " + object.name() + " (" + remaining.size() + " blocks left)."));
        return 1;
    }

    private static <S> CompletableFuture<Suggestions> suggest(CommandContext<S> context, SuggestionsBuilder builder) {
        return SharedSuggestionProvider.suggestResource(PaletteCommands.toIdentifiers(suggestions()), builder);
    }

    /**
     * When nothing is looked at, the fallback is the selected object's palette rather than the
     * object run would target.
     */
    private static List<String> suggestions() {
        return GhostBlockTarget.current()
                .flatMap(DisableBlockCommand::blockName)
                .map(List::of)
                .orElseGet(() -> OtsClientState.selected()
                        .map(object -> object.blockifySettings().paletteBlockNames())
                        .orElse(List.of()));
    }

    /**
     * The name comes from the hit object's own atlas by block id and is empty if that id has no
     * name there.
     */
    private static Optional<String> blockName(GhostBlockHit hit) {
        return hit.object().blocks().atlas().getBlockName(hit.blockId());
    }
}
