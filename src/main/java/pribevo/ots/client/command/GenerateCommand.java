/*
 * Assembles the generate literal with the text and image subcommands as children, each built with
 * the same wrap function that converts the command source.
 */
package pribevo.ots.client.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.function.Function;

import pribevo.ots.client.platform.OtsCommandSource;

/**
 * {@code /ots generate} branching over the supported source types.
 */
public final class GenerateCommand {
    private GenerateCommand() {}

    static <S> LiteralArgumentBuilder<S> build(Function<S, OtsCommandSource> wrap) {
        return LiteralArgumentBuilder.<S>literal("generate")
                .then(GenerateTextCommand.build(wrap))
                .then(GenerateImageCommand.build(wrap));
    }
}
