package pribevo.ots.client.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import pribevo.ots.client.api.AiGenerationTracker;
import pribevo.ots.client.api.AiModel;
import pribevo.ots.client.io.ImagesFolder;
import pribevo.ots.client.platform.OtsCommandSource;
import pribevo.ots.client.scene.ObjectSpawner;
import pribevo.ots.client.worker.OtsWorkers;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * {@code /ots generate image <version> <path>} — generates an object from an
 * image file, spawned at the block under the crosshair.
 *
 * <p>The path suggestions complete against the {@code ots/images/} folder.
 * A bare file name is looked up in that folder first; any other path is
 * read from disk.
 */
public final class GenerateImageCommand {
    private static final String PATH_ARGUMENT = "path";

    private GenerateImageCommand() {}

    static <S> LiteralArgumentBuilder<S> build(Function<S, OtsCommandSource> wrap) {
        return LiteralArgumentBuilder.<S>literal("image")
                .then(GenerateCommands.<S>versionArgument()
                        .then(RequiredArgumentBuilder.<S, String>argument(PATH_ARGUMENT, StringArgumentType.greedyString())
                                .suggests(GenerateImageCommand::suggest)
                                .executes(context -> {
                                    OtsCommandSource source = wrap.apply(context.getSource());
                                    Optional<AiModel> model = GenerateCommands.resolve(context, source);
                                    return model.isEmpty()
                                            ? 0
                                            : run(source, model.get(), StringArgumentType.getString(context, PATH_ARGUMENT));
                                })));
    }

    private static int run(OtsCommandSource source, AiModel model, String rawPath) {
        // Trimmed before unquoting so quotes surrounded by spaces are still stripped.
        String input = unquote(rawPath.trim());
        if (input.isEmpty()) {
            source.sendError(Component.literal("Name an image: /ots generate image <version> <path>"));
            return 0;
        }
        // Checked before any file lookup, so a wrong extension is reported even when the file
        // exists.
        if (!ImagesFolder.hasImageExtension(input)) {
            source.sendError(Component.literal(
                    "'" + input + "' is not a .png, .jpg, .jpeg or .webp file."));
            return 0;
        }
        Optional<Path> file = locate(input);
        if (file.isEmpty()) {
            source.sendError(Component.literal("No image at '" + input
                    + "'. Give a path on disk, or a file name from ots/images/."));
            return 0;
        }
        // Resolved on the game thread now, so the spawn point is where the crosshair was when the
        // command ran, not when the import finishes.
        String name = file.get().getFileName().toString();
        BlockPos spawnPos = ObjectSpawner.crosshairBlock(Minecraft.getInstance());

        // The file is imported into the images folder on a worker before the job starts.
        OtsWorkers.submitStandalone("Loading '" + name + "'",
                () -> ImagesFolder.ensureImported(file.get()),
                imported -> AiGenerationTracker.startImageJob(
                        ImagesFolder.resolve(imported), model, spawnPos));
        // Reported as soon as the import is queued, before the file is read, so a failed import
        // still shows this message.
        GenerateCommands.reportSubmitted(source, model, model.imageCost(), "'" + name + "'");
        return 1;
    }

    /**
     * Resolves the input against the images folder first, then as a path on
     * disk.
     */
    private static Optional<Path> locate(String input) {
        Path library = ImagesFolder.resolve(input);
        // A name in the images folder wins over a path on disk with the same text.
        if (ImagesFolder.isValidImagePath(library)) {
            return Optional.of(library);
        }
        try {
            Path onDisk = Path.of(input);
            // Path.of throws on characters the file system rejects; that is treated as not found.
            return Files.isRegularFile(onDisk) ? Optional.of(onDisk) : Optional.empty();
        } catch (InvalidPathException e) {
            return Optional.empty();
        }
    }

    /**
     * Strips one matching pair of surrounding double quotes. Paths with
     * spaces need no quoting, since the argument takes the rest of the line.
     */
    private static String unquote(String input) {
        // The length check stops a lone quote character from counting as both start and end.
        boolean quoted = input.length() >= 2 && input.startsWith("\"") && input.endsWith("\"");
        return quoted ? input.substring(1, input.length() - 1) : input;
    }

    private static <S> CompletableFuture<Suggestions> suggest(
            CommandContext<S> context, SuggestionsBuilder builder) {
        return SharedSuggestionProvider.suggest(ImagesFolder.listImageFiles(), builder);
    }
}
