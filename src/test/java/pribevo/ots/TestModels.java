package pribevo.ots;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Tiny model files written by tests: a two-primitive {@code .glb} and {@code .splat} records.
 */
public final class TestModels {

    /** The 2x2 texture of {@link #glbTwoPrimitives()}, row-major from the top-left: red, green, blue, white. */
    public static final int[] TEXELS = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF};

    private TestModels() {
    }

    /**
     * A {@code .glb} whose two primitives share one six-vertex position accessor. Primitive 0 is textured (embedded
     * PNG of {@link #TEXELS}, no sampler) with the triangle (0,0,0), (4,0,0), (0,4,0), its uvs inside the red texel.
     * Primitive 1 is vertex-coloured blue ({@code COLOR_0}) with indices 3, 4, 5: the triangle (0,0,2), (4,0,2),
     * (0,4,2). Bounds are (0,0,0)..(4,4,2).
     */
    public static byte[] glbTwoPrimitives() {
        // 204 bytes: 72 for six VEC3 positions, 48 for six VEC2 uvs, 72 for six VEC3 colours and
        // 12 for six 2-byte indices, matching the buffer views below.
        final ByteBuffer bin = ByteBuffer.allocate(204).order(ByteOrder.LITTLE_ENDIAN);
        final float[] positions = {0, 0, 0, 4, 0, 0, 0, 4, 0, 0, 0, 2, 4, 0, 2, 0, 4, 2};
        // Only the first three uvs are sampled, by primitive 0. Values 0.1..0.4 stay inside the
        // top-left quarter, the red texel.
        final float[] texcoords = {0.1f, 0.1f, 0.4f, 0.1f, 0.1f, 0.4f, 0, 0, 0, 0, 0, 0};
        // Primitive 1 draws only vertices 3..5, and each of them is (0, 0, 1), pure blue.
        final float[] colours = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 1};
        for (final float f : positions) {
            bin.putFloat(f);
        }
        for (final float f : texcoords) {
            bin.putFloat(f);
        }
        for (final float f : colours) {
            bin.putFloat(f);
        }
        for (int i = 0; i < 6; i++) {
            bin.putShort((short) i);
        }
        final byte[] png = png2x2();
        final byte[] all = new byte[204 + png.length];
        System.arraycopy(bin.array(), 0, all, 0, 204);
        System.arraycopy(png, 0, all, 204, png.length);
        // The second index accessor starts 6 bytes into view 3, past three shorts, so the two
        // primitives read indices 0..2 and 3..5.
        final String json = """
                {"asset":{"version":"2.0"},"scene":0,"scenes":[{"nodes":[0]}],"nodes":[{"mesh":0}],
                 "meshes":[{"primitives":[
                   {"attributes":{"POSITION":0,"TEXCOORD_0":1},"indices":3,"material":0},
                   {"attributes":{"POSITION":0,"COLOR_0":2},"indices":4}]}],
                 "materials":[{"pbrMetallicRoughness":{"baseColorTexture":{"index":0}}}],
                 "textures":[{"source":0}],"images":[{"bufferView":4,"mimeType":"image/png"}],
                 "buffers":[{"byteLength":%d}],
                 "bufferViews":[{"buffer":0,"byteOffset":0,"byteLength":72},{"buffer":0,"byteOffset":72,"byteLength":48},
                   {"buffer":0,"byteOffset":120,"byteLength":72},{"buffer":0,"byteOffset":192,"byteLength":12},
                   {"buffer":0,"byteOffset":204,"byteLength":%d}],
                 "accessors":[{"bufferView":0,"componentType":5126,"count":6,"type":"VEC3"},
                   {"bufferView":1,"componentType":5126,"count":6,"type":"VEC2"},
                   {"bufferView":2,"componentType":5126,"count":6,"type":"VEC3"},
                   {"bufferView":3,"componentType":5123,"count":3,"type":"SCALAR"},
                   {"bufferView":3,"byteOffset":6,"componentType":5123,"count":3,"type":"SCALAR"}]}
                """.formatted(all.length, png.length);
        return glb(json, all);
    }

    /** Frames a JSON chunk and a binary chunk as a GLB 2.0 file, padding each chunk to four bytes. */
    private static byte[] glb(final String json, final byte[] bin) {
        final byte[] jsonBytes = json.getBytes(StandardCharsets.UTF_8);
        final int jsonLength = (jsonBytes.length + 3) & ~3;
        final int binLength = (bin.length + 3) & ~3;
        final ByteBuffer out = ByteBuffer.allocate(12 + 8 + jsonLength + 8 + binLength).order(ByteOrder.LITTLE_ENDIAN);
        // The length field is the buffer's capacity, which equals the whole file because the
        // buffer is sized exactly.
        out.putInt(0x46546C67).putInt(2).putInt(out.capacity());
        out.putInt(jsonLength).putInt(0x4E4F534A).put(jsonBytes);
        // 20 is the 12-byte header plus the chunk's length and type. The JSON is padded with
        // spaces, while the binary padding stays zero from allocate.
        while (out.position() < 20 + jsonLength) {
            out.put((byte) ' ');
        }
        out.putInt(binLength).putInt(0x004E4942).put(bin);
        return out.array();
    }

    /**
     * A {@code .splat} file, one 32-byte record per argument {@code {x, y, z, sx, sy, sz, r, g, b, a}} (colour bytes
     * 0..255 given as floats), each unrotated.
     */
    public static byte[] splat(final float[]... splats) {
        // 32 bytes per record: six floats (24 bytes), four colour bytes and four rotation bytes.
        final ByteBuffer out = ByteBuffer.allocate(32 * splats.length).order(ByteOrder.LITTLE_ENDIAN);
        for (final float[] s : splats) {
            for (int i = 0; i < 6; i++) {
                out.putFloat(s[i]);
            }
            for (int i = 6; i < 10; i++) {
                // A float narrows to byte through int, so 255f is stored as the byte 0xFF.
                out.put((byte) s[i]);
            }
            // Quaternion w, x, y, z as (b - 128) / 128: w = 255 is about 1, the rest 0.
            out.put((byte) 255).put((byte) 128).put((byte) 128).put((byte) 128);
        }
        return out.array();
    }

    private static byte[] png2x2() {
        final BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 4; i++) {
            image.setRGB(i % 2, i / 2, TEXELS[i]);
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", bytes);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }
}
