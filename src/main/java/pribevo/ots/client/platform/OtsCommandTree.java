package pribevo.ots.client.platform;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.function.Function;

/**
 * A client command's argument tree with an abstracted source type, built for a concrete
 * source type by {@link #build} using the given adapter.
 */
public interface OtsCommandTree {
    <S> LiteralArgumentBuilder<S> build(Function<S, OtsCommandSource> adapter);
}
