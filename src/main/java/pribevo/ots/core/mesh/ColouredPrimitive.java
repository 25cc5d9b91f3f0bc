package pribevo.ots.core.mesh;

/**
 * An indexed triangle list coloured per vertex or with one solid colour.
 *
 * @param positions   xyz per vertex
 * @param indices     three vertex indices per triangle
 * @param colours     rgb per vertex, each 0..1
 * @param isSolid     every vertex has the same colour, {@code solidColour}
 * @param solidColour packed sRGB colour used when {@code isSolid}
 */
public record ColouredPrimitive(float[] positions, int[] indices, float[] colours, boolean isSolid, int solidColour) {
}
