package pribevo.ots.client.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import pribevo.ots.client.api.AiGenerationTracker;
import pribevo.ots.client.api.AiModel;
import pribevo.ots.client.api.OtsAuthStore;
import pribevo.ots.client.platform.OtsCommandSource;

import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

/**
 * Behaviour shared by the generate branches: the model argument, and the
 * guard every generator runs before it submits anything.
 */
final class GenerateCommands {
    /** The argument naming the model to generate with. */
    static final String VERSION_ARGUMENT = "version";

    private GenerateCommands() {}

    /** The model argument, shared by the generators. */
    static <S> RequiredArgumentBuilder<S, String> versionArgument() {
        return RequiredArgumentBuilder.<S, String>argument(VERSION_ARGUMENT, StringArgumentType.word())
                .suggests(GenerateCommands::suggestVersions);
    }

    /**
     * Resolves the requested model, reporting the reason on the chat when the
     * player cannot generate: not logged in to OTS, or an unknown model name.
     */
    static <S> Optional<AiModel> resolve(CommandContext<S> context, OtsCommandSource source) {
        // Models are loaded before either check so the list of labels for the error is available.
        AiGenerationTracker.ensureModelsLoaded();
        // Without a login token nothing is resolved, so the model name isn't checked either.
        if (OtsAuthStore.token().isEmpty()) {
            source.sendError(Component.literal("Log in first, from the menu bar of the OTS screen."));
            return Optional.empty();
        }
        String version = StringArgumentType.getString(context, VERSION_ARGUMENT);
        Optional<AiModel> model = AiGenerationTracker.models().byVersionLabel(version);
        if (model.isEmpty()) {
            source.sendError(Component.literal(
                    "Unknown model '" + version + "'. Available: " + String.join(", ", AiGenerationTracker.models().versionLabels()) + "."));
        }
        return model;
    }

    static void reportSubmitted(OtsCommandSource source, AiModel model, int cost, String what) {
        source.sendFeedback(Component.literal("Submitting " + what + " with " + model.displayLabel()
                + " (" + cost + " tokens)."));
    }

    private static <S> CompletableFuture<Suggestions> suggestVersions(
            CommandContext<S> context, SuggestionsBuilder builder) {
        AiGenerationTracker.ensureModelsLoaded();
        return SharedSuggestionProvider.suggest(AiGenerationTracker.models().versionLabels(), builder);
    }
}
