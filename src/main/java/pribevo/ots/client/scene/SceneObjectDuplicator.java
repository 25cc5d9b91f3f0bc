package pribevo.ots.client.scene;

import pribevo.ots.client.api.ClientEntitlements;
import pribevo.ots.client.scene.persist.SceneCodec;
import pribevo.ots.client.scene.persist.SceneRestorer;
import pribevo.ots.client.ui.ObjectManagerScreenController;

/**
 * Copies scene objects, either whole with their masks or as only the pieces the masks keep.
 */
public final class SceneObjectDuplicator {
    private SceneObjectDuplicator() {
    }

    /** Whether a copy or save has to ask between the whole object and its masked pieces. */
    public static boolean hasMasksToResolve(SceneObject object) {
        return !object.masks().isEmpty();
    }

    /** Copies the whole object along with its masks. */
    public static void duplicate(SceneObject object) {
        copy(object, false);
    }

    /** Copies only what the masks keep: the masks are baked into the copy, which has none active. */
    public static void duplicateMaskedPieces(SceneObject object) {
        copy(object, true);
    }

    private static void copy(SceneObject object, boolean bakeMasks) {
        // Going through the library encoding copies every setting the save file knows, with the
        // same mask baking as a library save.
        String json = SceneCodec.encodeLibraryObject(object, ClientEntitlements.isPro(), bakeMasks);
        // A failed decode or an empty object list throws here, before anything is added to the
        // scene.
        SceneObject copy = SceneCodec.fromDto(SceneCodec.decode(json).orElseThrow().objects().getFirst());
        copy.setName(object.name() + " (Copy)");
        // The copy has never been pasted, so it shows as a ghost whatever the original's state.
        copy.setApplied(false);
        copy.setVisible(true);
        // The loaded source is shared rather than read again; the copy never changes it.
        if (object.mesh() != null) {
            copy.attachMesh(object.mesh(), object.sourcePath());
        } else if (object.splats() != null) {
            copy.attachSplats(object.splats(), object.sourcePath());
        }
        // The copy is added before it is selected, since selection goes by the id of an object
        // already in the scene.
        OtsClientState.addObject(copy);
        OtsClientState.select(copy.id());
        // Only a source that had not finished loading on the original is imported again; a loaded
        // one was shared above.
        if (!copy.hasSource()) {
            SceneRestorer.startSourceImport(copy);
        }
        ObjectManagerScreenController.refreshAllIfShowing();
    }
}
