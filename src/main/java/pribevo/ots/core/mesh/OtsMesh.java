package pribevo.ots.core.mesh;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An imported model: its coloured and textured triangle primitives and the textures they refer to by index.
 */
public final class OtsMesh {

    private final List<ColouredPrimitive> colouredPrimitives = new ArrayList<>();
    private final List<TexturedPrimitive> texturedPrimitives = new ArrayList<>();
    private final List<MeshTexture> textures = new ArrayList<>();

    public void addColouredPrimitive(final ColouredPrimitive primitive) {
        colouredPrimitives.add(primitive);
    }

    public void addTexturedPrimitive(final TexturedPrimitive primitive) {
        texturedPrimitives.add(primitive);
    }

    /** Adds a texture and returns its index, which textured primitives refer to. */
    public int addTexture(final MeshTexture texture) {
        textures.add(texture);
        // Indices are list positions and never shift, since textures are only ever appended.
        return textures.size() - 1;
    }

    public List<ColouredPrimitive> colouredPrimitives() {
        // Read-only views over the live lists, so primitives added later show through.
        return Collections.unmodifiableList(colouredPrimitives);
    }

    public List<TexturedPrimitive> texturedPrimitives() {
        return Collections.unmodifiableList(texturedPrimitives);
    }

    /** The textures in index order. */
    public List<MeshTexture> textures() {
        return Collections.unmodifiableList(textures);
    }

    public MeshTexture texture(final int index) {
        // Throws IndexOutOfBoundsException for an index that addTexture never returned.
        return textures.get(index);
    }
}
