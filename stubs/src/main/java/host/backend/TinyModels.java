// Part of the OTS backend stand-in: the small models it serves as generation artifacts.
package host.backend;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * The "generated" models of the OTS backend stand-in: a one-colour box as a binary glTF (`.glb`), or a
 * cube of gaussian splats (`.splat`, 32 bytes a splat), in the colour the request was hashed to.
 */
public final class TinyModels {

    private TinyModels() {
    }

    /** A 1×1×1 box, 8 corners and 12 triangles, coloured by the material's base colour. */
    public static byte[] glbBox(int rgb) {
        ByteBuffer bin = ByteBuffer.allocate(8 * 12 + 36 * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 8; i++) {
            bin.putFloat(i & 1).putFloat(i >> 1 & 1).putFloat(i >> 2 & 1);
        }
        // Two triangles per face, over the corner numbering x = bit 0, y = bit 1, z = bit 2.
        short[] indices = {0, 2, 1, 1, 2, 3, 4, 5, 6, 5, 7, 6, 0, 1, 4, 1, 5, 4,
                2, 6, 3, 3, 6, 7, 0, 4, 2, 2, 4, 6, 1, 3, 5, 3, 7, 5};
        for (short index : indices) {
            bin.putShort(index);
        }
        String json = """
                {"asset":{"version":"2.0"},"scene":0,"scenes":[{"nodes":[0]}],"nodes":[{"mesh":0}],
                "meshes":[{"primitives":[{"attributes":{"POSITION":0},"indices":1,"material":0}]}],
                "materials":[{"pbrMetallicRoughness":{"baseColorFactor":[%s,%s,%s,1]}}],
                "buffers":[{"byteLength":168}],
                "bufferViews":[{"buffer":0,"byteOffset":0,"byteLength":96},{"buffer":0,"byteOffset":96,"byteLength":72}],
                "accessors":[{"bufferView":0,"componentType":5126,"count":8,"type":"VEC3","min":[0,0,0],"max":[1,1,1]},
                {"bufferView":1,"componentType":5123,"count":36,"type":"SCALAR"}]}
                """.formatted((rgb >> 16 & 255) / 255f, (rgb >> 8 & 255) / 255f, (rgb & 255) / 255f);
        byte[] jsonBytes = json.getBytes(StandardCharsets.UTF_8);
        // Chunks are 4-byte aligned: the JSON chunk is padded with spaces (168 bytes of binary already are).
        int jsonLength = (jsonBytes.length + 3) & ~3;
        ByteBuffer glb = ByteBuffer.allocate(12 + 8 + jsonLength + 8 + 168).order(ByteOrder.LITTLE_ENDIAN);
        glb.putInt(0x46546C67).putInt(2).putInt(glb.capacity());
        glb.putInt(jsonLength).putInt(0x4E4F534A).put(jsonBytes);
        for (int i = jsonBytes.length; i < jsonLength; i++) {
            glb.put((byte) ' ');
        }
        glb.putInt(168).putInt(0x004E4942).put(bin.array());
        return glb.array();
    }

    /** A 4×4×4 cube of small round splats: position, scale, RGBA, then an unrotated w,x,y,z quaternion. */
    public static byte[] splatCube(int rgb) {
        ByteBuffer splats = ByteBuffer.allocate(64 * 32).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 64; i++) {
            splats.putFloat((i & 3) * 0.25f).putFloat((i >> 2 & 3) * 0.25f).putFloat((i >> 4 & 3) * 0.25f);
            splats.putFloat(0.1f).putFloat(0.1f).putFloat(0.1f);
            splats.put((byte) (rgb >> 16)).put((byte) (rgb >> 8)).put((byte) rgb).put((byte) 255);
            splats.put((byte) 255).put((byte) 128).put((byte) 128).put((byte) 128);
        }
        return splats.array();
    }
}
