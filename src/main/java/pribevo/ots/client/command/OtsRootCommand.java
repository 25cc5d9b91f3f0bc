package pribevo.ots.client.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.function.Function;

import pribevo.ots.client.platform.ClientPlatform;
import pribevo.ots.client.platform.OtsCommandSource;
import pribevo.ots.client.platform.OtsCommandTree;

/**
 * Registers the {@code /ots} client command tree — the root literal plus every subcommand's builder,
 * each built against the loader-neutral {@link OtsCommandSource}.
 */
public final class OtsRootCommand implements OtsCommandTree {

	private OtsRootCommand() {
	}

	/**
	 * Registration goes through the platform layer, which decides how the tree reaches the
	 * loader's client command system.
	 */
	public static void init() {
		ClientPlatform.get().registerClientCommand(new OtsRootCommand());
	}

	@Override
	public <S> LiteralArgumentBuilder<S> build(Function<S, OtsCommandSource> wrap) {
		// Every subcommand is built with the same wrap, so each sees the loader-neutral source
		// rather than the loader's own type.
		return LiteralArgumentBuilder.<S>literal("ots")
				.then(DisableBlockCommand.build(wrap))
				.then(EnableBlockCommand.build(wrap))
				.then(GenerateCommand.build(wrap))
				.then(SetCommand.build(wrap));
	}
}
