package pribevo.ots.client.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import pribevo.ots.client.atlas.PaletteEdits;
import pribevo.ots.client.pick.GhostBlockHit;
import pribevo.ots.client.scene.OtsClientState;
import pribevo.ots.client.scene.SceneObject;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Shared plumbing for the palette-editing commands. */
final class PaletteCommands {

	/** Feedback when there is neither a looked-at preview block nor a selected object to act on. */
	static final Component NO_OBJECT = Component.literal(
			"Look at a preview block, or select an object first.");

	private PaletteCommands() {
	}

	/**
	 * The object a palette command acts on: the object the player is looking at, falling back to the
	 * selected object. Empty when neither is present.
	 */
	static Optional<SceneObject> targetObject(Optional<GhostBlockHit> hit) {
		// A looked-at preview block wins over the selection; the selection is only consulted when
		// the hit is empty.
		return hit.map(GhostBlockHit::object).or(OtsClientState::selected);
	}

	/** Sets {@code object}'s palette to {@code names}. */
	static void setPalette(SceneObject object, List<String> names) {
		// Forwards to PaletteEdits, so every palette command writes the palette through one entry
		// point.
		PaletteEdits.setPalette(object, names);
	}

	/** Parses the entries of {@code names} as block identifiers, dropping any that do not parse. */
	static List<Identifier> toIdentifiers(Collection<String> names) {
		List<Identifier> ids = new ArrayList<>();
		for (String name : names) {
			Identifier id = Identifier.tryParse(name);
			if (id != null) {
				ids.add(id);
			}
		}
		return ids;
	}
}
