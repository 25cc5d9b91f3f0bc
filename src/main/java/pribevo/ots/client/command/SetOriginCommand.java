package pribevo.ots.client.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

import pribevo.ots.client.platform.OtsCommandSource;
import pribevo.ots.client.scene.OtsClientState;
import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.client.ui.ObjectManagerScreenController;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.arguments.coordinates.WorldCoordinates;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * {@code /ots set origin [<x> <y> <z>]} — moves the selected object's origin.
 *
 * <ul>
 *   <li>No position: move the origin to the player's feet.</li>
 *   <li>With a position: a command-block-style {@link PositionArgument} — absolute, {@code ~} relative to
 *       the player's feet, or any per-axis mix ({@code /ots set origin ~ ~64 ~}).</li>
 * </ul>
 *
 * <p>Positions snap to whole blocks for voxel objects.
 */
public final class SetOriginCommand {

	private static final String POSITION_ARGUMENT = "position";

	private SetOriginCommand() {
	}

	static <S> LiteralArgumentBuilder<S> build(Function<S, OtsCommandSource> wrap) {
		return LiteralArgumentBuilder.<S>literal("origin")
				.executes(ctx -> run(wrap.apply(ctx.getSource()), null))
				.then(RequiredArgumentBuilder.<S, WorldCoordinates>argument(POSITION_ARGUMENT, PositionArgument.position())
						.executes(ctx -> run(wrap.apply(ctx.getSource()),
								PositionArgument.get(ctx, POSITION_ARGUMENT))));
	}

	/** {@code requested} is null for the no-argument "move to feet" form, or the parsed command-block position. */
	private static int run(OtsCommandSource source, WorldCoordinates requested) {
		Optional<SceneObject> selected = OtsClientState.selected();
		if (selected.isEmpty()) {
			source.sendError(Component.literal("Select an object first."));
			return 0;
		}
		// Needed even for absolute positions, because relative axes resolve against it; with no
		// player the command fails rather than guess a base.
		Vector3d playerPosition = playerPosition();
		if (playerPosition == null) {
			source.sendError(Component.literal("Name a position: /ots set origin <x> <y> <z>"));
			return 0;
		}
		// The feet-position vector itself is the target in the no-argument form; it is freshly
		// allocated, so rounding it below changes no shared state.
		Vector3d target = requested != null ? PositionArgument.resolve(requested, playerPosition) : playerPosition;
		SceneObject object = selected.get();
		// Math.round halves round up, e.g. 10.5 becomes 11 and -3.5 becomes -3.
		if (object.voxels() != null) {
			// Voxel placements are block-aligned, so an origin between blocks is meaningless.
			target.set(Math.round(target.x), Math.round(target.y), Math.round(target.z));
		}
		object.moveOriginTo(target);
		// Keeps an open object manager view in step with the new origin.
		ObjectManagerScreenController.refreshIfShowing(object);
		source.sendFeedback(Component.literal("Moved " + object.name() + "'s origin to "
				+ format(target.x) + " " + format(target.y) + " " + format(target.z) + "."));
		return 1;
	}

	private static Vector3d playerPosition() {
		LocalPlayer player = Minecraft.getInstance().player;
		if (player == null) return null;
		Vec3 position = player.position();
		return new Vector3d(position.x, position.y, position.z);
	}

	/** Whole-block coordinates read as integers; anything fractional keeps two decimals. */
	private static String format(double value) {
		// Values exactly on a whole number print without decimals, e.g. 64.0 as "64"; 10.456
		// prints as "10.46" with a dot regardless of locale.
		return value == Math.rint(value)
				? Long.toString((long) value)
				: String.format(Locale.ROOT, "%.2f", value);
	}
}
