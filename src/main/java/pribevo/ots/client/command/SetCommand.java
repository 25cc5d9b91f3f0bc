package pribevo.ots.client.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.function.Function;

import pribevo.ots.client.platform.OtsCommandSource;

/**
 * {@code /ots set …} — edits properties of the {@linkplain pribevo.ots.client.scene.OtsClientState#selected() selected}
 * object. Currently just {@code origin}.
 */
public final class SetCommand {

	private SetCommand() {
	}

	/**
	 * Groups property edits under "set"; a new property needs its own builder chained here.
	 */
	static <S> LiteralArgumentBuilder<S> build(Function<S, OtsCommandSource> wrap) {
		return LiteralArgumentBuilder.<S>literal("set")
				.then(SetOriginCommand.build(wrap));
	}
}
