/*
 * Registers /ots enable, which requires a block argument. run finds the target object and checks
 * that the name exists in the atlas RuntimeAtlasBuilder.get currently returns, runtime or bundled
 * by tier. It rejects a block already present, then appends the block at the end through
 * PaletteCommands.setPalette. Suggestions list every atlas block not already in the target's
 * palette.
 */
package pribevo.ots.client.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import pribevo.ots.client.atlas.ClientBlockAtlas;
import pribevo.ots.client.atlas.RuntimeAtlasBuilder;
import pribevo.ots.client.pick.GhostBlockTarget;
import pribevo.ots.client.platform.OtsCommandSource;
import pribevo.ots.client.scene.SceneObject;

import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * {@code /ots enable <block>} — adds a block to the targeted object's
 * palette.
 */
public final class EnableBlockCommand {
    private static final String BLOCK_ARGUMENT = "block";

    private EnableBlockCommand() {}

    static <S> LiteralArgumentBuilder<S> build(Function<S, OtsCommandSource> wrap) {
        return LiteralArgumentBuilder.<S>literal("enable")
                .then(RequiredArgumentBuilder.<S, Identifier>argument(BLOCK_ARGUMENT, IdentifierArgument.id())
                        .suggests(EnableBlockCommand::suggest)
                        .executes(context -> run(
                                wrap.apply(context.getSource()), context.getArgument(BLOCK_ARGUMENT, Identifier.class))));
    }

    private static int run(OtsCommandSource source, Identifier requested) {
        Optional<SceneObject> targeted = PaletteCommands.targetObject(GhostBlockTarget.current());
        if (targeted.isEmpty()) {
            source.sendError(PaletteCommands.NO_OBJECT);
            return 0;
        }
        SceneObject object = targeted.get();
        String block = requested.toString();
        // Calling get here can trigger a full runtime build on first use for Pro, and the check
        // uses the current tier's atlas, not the object's own.
        if (RuntimeAtlasBuilder.get().atlas().getBlockId(block).isEmpty()) {
            source.sendError(Component.literal(block + " is not a block the palette can use."));
            return 0;
        }
        List<String> palette = object.blockifySettings().paletteBlockNames();
        if (palette.contains(block)) {
            source.sendError(Component.literal(block + " is already in " + object.name() + "'s palette."));
            return 0;
        }
        // Copying before appending leaves the settings' list untouched; the new block goes last,
        // so a palette of 3 is reported as "4 blocks now".
        List<String> updated = new ArrayList<>(palette);
        updated.add(block);
        PaletteCommands.setPalette(object, updated);
        source.sendFeedback(
                Component.literal("Enabled " + block + " for " + object.name() + " (" + updated.size() + " blocks now)."));
        return 1;
    }

    private static <S> CompletableFuture<Suggestions> suggest(CommandContext<S> context, SuggestionsBuilder builder) {
        return SharedSuggestionProvider.suggestResource(PaletteCommands.toIdentifiers(suggestions()), builder);
    }

    private static List<String> suggestions() {
        // With no target object the palette is empty, so every named atlas block is suggested.
        List<String> palette = PaletteCommands.targetObject(GhostBlockTarget.current())
                .map(object -> object.blockifySettings().paletteBlockNames())
                .orElse(List.of());
        ClientBlockAtlas atlas = RuntimeAtlasBuilder.get();
        List<String> available = new ArrayList<>();
        // Ids run from 1 to size - 1, skipping id 0, and ids with no name are dropped.
        for (int id = 1; id < atlas.atlas().size(); id++) {
            atlas.atlas().getBlockName(id).filter(name -> !palette.contains(name)).ifPresent(available::add);
        }
        return available;
    }
}
