/*
 * Builds the "text" branch of the generate command: a model version followed by free text. Its
 * executor wraps the loader's source, resolves the model, and returns 0 if none resolves;
 * otherwise run trims the prompt, rejects blank input, starts a text job aimed at the crosshair
 * block and reports the submission with the model's text cost.
 */
package pribevo.ots.client.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.util.Optional;
import java.util.function.Function;

import pribevo.ots.client.api.AiGenerationTracker;
import pribevo.ots.client.api.AiModel;
import pribevo.ots.client.platform.OtsCommandSource;
import pribevo.ots.client.scene.ObjectSpawner;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * {@code /ots generate text <version> <text>} — generates a build from a text description. The model
 * version comes first; everything after it is taken as the text prompt.
 */
public final class GenerateTextCommand {

	private static final String TEXT_ARGUMENT = "text";

	private GenerateTextCommand() {
	}

	static <S> LiteralArgumentBuilder<S> build(Function<S, OtsCommandSource> wrap) {
		// The greedy string consumes the rest of the input, so the text node must stay last in
		// this chain.
		return LiteralArgumentBuilder.<S>literal("text")
				.then(GenerateCommands.<S>versionArgument()
						.then(RequiredArgumentBuilder.<S, String>argument(TEXT_ARGUMENT, StringArgumentType.greedyString())
								.executes(ctx -> {
									OtsCommandSource source = wrap.apply(ctx.getSource());
									Optional<AiModel> model = GenerateCommands.resolve(ctx, source);
									return model.isEmpty() ? 0
											: run(source, model.get(), StringArgumentType.getString(ctx, TEXT_ARGUMENT));
								})));
	}

	private static int run(OtsCommandSource source, AiModel model, String text) {
		// Trimming means "  castle " is both sent and echoed as "castle".
		String prompt = text.trim();
		if (prompt.isEmpty()) {
			// Whitespace-only text leaves nothing to generate from.
			source.sendError(Component.literal("Describe what to generate: /ots generate text <version> <text>"));
			return 0;
		}
		// The target block is read once, at submission, from where the player is looking.
		AiGenerationTracker.startTextJob(prompt, model, ObjectSpawner.crosshairBlock(Minecraft.getInstance()));
		GenerateCommands.reportSubmitted(source, model, model.textCost(), "'" + prompt + "'");
		// A result of 1 marks one successful execution; the failure paths return 0.
		return 1;
	}
}
