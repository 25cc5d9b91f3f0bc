package pribevo.ots.core.mesh;

/**
 * An indexed triangle list coloured from one of its mesh's textures.
 *
 * @param positions    xyz per vertex
 * @param texcoords    uv per vertex; v = 0 is the texture's top row
 * @param indices      three vertex indices per triangle
 * @param textureIndex index into {@link OtsMesh#textures()}
 */
public record TexturedPrimitive(float[] positions, float[] texcoords, int[] indices, int textureIndex) {
}
