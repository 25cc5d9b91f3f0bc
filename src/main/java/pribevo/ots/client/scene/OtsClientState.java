package pribevo.ots.client.scene;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * The client's scene: every placed object in insertion order, and which one is selected. Touched
 * only on the client thread.
 */
public final class OtsClientState {
    private static final List<SceneObject> OBJECTS = new ArrayList<>();
    /**
     * The view wraps the same list, so it shows later adds and removals.
     */
    private static final List<SceneObject> OBJECTS_VIEW = Collections.unmodifiableList(OBJECTS);

    /**
     * Never reset, so an id is not reused within a session even across disconnects; textures and
     * thumbnails are keyed by it.
     */
    private static int nextId;
    /** -1 when nothing is selected. */
    private static int selectedId = -1;

    private OtsClientState() {
    }

    /** A fresh runtime id. */
    public static int nextId() {
        // Post-increment, so the first id is 0.
        return nextId++;
    }

    /** A read-only live view of the objects, in the order they were added. */
    public static List<SceneObject> objects() {
        return OBJECTS_VIEW;
    }

    /** Adds an object to the scene without selecting it. */
    public static void addObject(SceneObject object) {
        OBJECTS.add(object);
    }

    public static void removeObject(int id) {
        // The selection is cleared only when the removed id was the selected one.
        OBJECTS.removeIf(object -> object.id() == id);
        if (selectedId == id) {
            selectedId = -1;
        }
    }

    public static Optional<SceneObject> getObject(int id) {
        for (SceneObject object : OBJECTS) {
            if (object.id() == id) {
                return Optional.of(object);
            }
        }
        return Optional.empty();
    }

    public static Optional<SceneObject> selected() {
        // Gives empty when nothing is selected or the selected object has gone.
        return getObject(selectedId);
    }

    public static int selectedId() {
        return selectedId;
    }

    public static void select(int id) {
        // The id is not checked against the objects. selected() gives empty if none has it.
        selectedId = id;
    }

    public static void deselect() {
        selectedId = -1;
    }

    /** Clears the scene and the selection, as on disconnect. */
    public static void reset() {
        // nextId is kept, so ids are not reused after a reset.
        OBJECTS.clear();
        selectedId = -1;
    }
}
