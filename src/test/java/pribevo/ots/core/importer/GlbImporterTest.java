/*
 * Imports the two-primitive GLB test model and checks what the importer produces. It checks the
 * textured primitive's triangle, UV and texture, and the vertex-coloured primitive's triangle and
 * colour. It also checks that the mesh bounds span both primitives. The helpers read the flat
 * arrays directly: positions hold three floats per vertex, and texture data holds four bytes per
 * texel, of which the first three are packed as RGB.
 */
package pribevo.ots.core.importer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import pribevo.ots.TestModels;
import pribevo.ots.core.common.ColorRgb;
import pribevo.ots.core.mesh.ColouredPrimitive;
import pribevo.ots.core.mesh.MeshBounds;
import pribevo.ots.core.mesh.MeshTexture;
import pribevo.ots.core.mesh.OtsMesh;
import pribevo.ots.core.mesh.TexturedPrimitive;

class GlbImporterTest {

    @Test
    void importsTexturedAndColouredPrimitivesWithBounds() throws GltfImportException {
        OtsMesh mesh = GlbImporter.importGlb(TestModels.glbTwoPrimitives());

        TexturedPrimitive textured = mesh.texturedPrimitives().get(0);
        // The first triangle of the textured primitive is a right triangle with legs of 4 lying in
        // the z = 0 plane.
        assertArrayEquals(new float[]{0, 0, 0, 4, 0, 0, 0, 4, 0}, triangle(textured.positions(), textured.indices()));
        // Only the first vertex's u and v are compared.
        assertArrayEquals(new float[]{0.1f, 0.1f}, new float[]{textured.texcoords()[0], textured.texcoords()[1]});
        MeshTexture texture = mesh.texture(textured.textureIndex());
        assertEquals(2, texture.width);
        // Texel 3 is read from bytes 12 to 14 and must pack to the fourth entry of
        // TestModels.TEXELS.
        assertEquals(TestModels.TEXELS[3], texel(texture, 3));

        // The second primitive's indices start at 3 in the shared accessor, so they must address
        // vertices 3..5 as written.
        ColouredPrimitive coloured = mesh.colouredPrimitives().get(0);
        // The same shape as the textured triangle, lifted to z = 2.
        assertArrayEquals(new float[]{0, 0, 2, 4, 0, 2, 0, 4, 2}, triangle(coloured.positions(), coloured.indices()));
        // The colour of the first indexed vertex is read at three floats per vertex and must be
        // pure blue.
        assertArrayEquals(new float[]{0, 0, 1}, new float[]{coloured.colours()[coloured.indices()[0] * 3],
                coloured.colours()[coloured.indices()[0] * 3 + 1], coloured.colours()[coloured.indices()[0] * 3 + 2]});

        MeshBounds bounds = MeshBounds.of(mesh);
        // The minimum comes from the z = 0 triangle, while the maximum z of 2 comes from the
        // coloured one, so bounds cover both primitives.
        assertEquals(new Vector3f(0, 0, 0), bounds.min());
        assertEquals(new Vector3f(4, 4, 2), bounds.max());
    }

    private static float[] triangle(float[] positions, int[] indices) {
        float[] out = new float[9];
        for (int i = 0; i < 9; i++) {
            // Output slot i takes corner i / 3 and axis i % 3; for example i = 5 reads the z of
            // the second corner at positions[indices[1] * 3 + 2]. Indices past the first three are
            // ignored.
            out[i] = positions[indices[i / 3] * 3 + i % 3];
        }
        return out;
    }

    private static int texel(MeshTexture texture, int index) {
        return ColorRgb.pack(texture.data[index * 4], texture.data[index * 4 + 1], texture.data[index * 4 + 2]);
    }
}
