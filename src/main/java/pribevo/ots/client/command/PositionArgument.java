package pribevo.ots.client.command;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.WorldCoordinates;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.joml.Vector3d;

/**
 * A 3D position argument that parses and suggests like a command block's coordinate arguments
 * (vanilla's {@code ~ ~ ~} syntax — relative, local and absolute coordinates, per-axis). The parsed
 * {@link WorldCoordinates} resolves against a base position that the command supplies, such as the
 * player's feet position for {@code /ots set origin}, which is what makes the relative forms meaningful.
 * Suggestions offer the block under the crosshair.
 */
public final class PositionArgument implements ArgumentType<WorldCoordinates> {

	private static final Collection<String> EXAMPLES = List.of("0 0 0", "~ ~ ~", "~ 64 ~");

	public static PositionArgument position() {
		return new PositionArgument();
	}

	/** The parsed coordinates of an argument added via {@link #position()}. */
	public static <S> WorldCoordinates get(CommandContext<S> context, String name) {
		return context.getArgument(name, WorldCoordinates.class);
	}

	/** {@code coordinates} resolved to an absolute world position, with {@code base} the zero point for relative axes. */
	public static Vector3d resolve(WorldCoordinates coordinates, Vector3d base) {
		// Each axis resolves independently against the matching base component, e.g. "~ 64 ~" with
		// base (10.5, 70, -3) gives (10.5, 64, -3).
		return new Vector3d(
				coordinates.x().get(base.x),
				coordinates.y().get(base.y),
				coordinates.z().get(base.z));
	}

	private PositionArgument() {
	}

	@Override
	public WorldCoordinates parse(StringReader reader) throws CommandSyntaxException {
		// The false flag keeps whole-number coordinates unshifted, so "3" parses as 3.0, not the
		// block centre 3.5.
		return WorldCoordinates.parseDouble(reader, false);
	}

	@Override
	public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
		// The validator reparses candidate text with this parser, so only suggestions this
		// argument would accept are offered.
		return SharedSuggestionProvider.suggestCoordinates(
				builder.getRemaining(),
				crosshairCoordinates(),
				builder,
				Commands.createValidator(this::parse));
	}

	@Override
	public Collection<String> getExamples() {
		return EXAMPLES;
	}

	/**
	 * Suggests the targeted block's integer coordinates; with no block hit, it falls back to the
	 * default "~ ~ ~" style suggestion.
	 */
	private static Collection<SharedSuggestionProvider.TextCoordinates> crosshairCoordinates() {
		HitResult hit = Minecraft.getInstance().hitResult;
		// The type check also excludes a miss, which is still a BlockHitResult but reports type
		// MISS.
		if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
			BlockPos pos = blockHit.getBlockPos();
			return List.of(new SharedSuggestionProvider.TextCoordinates(
					String.valueOf(pos.getX()), String.valueOf(pos.getY()), String.valueOf(pos.getZ())));
		}
		return List.of(SharedSuggestionProvider.TextCoordinates.DEFAULT_GLOBAL);
	}
}
