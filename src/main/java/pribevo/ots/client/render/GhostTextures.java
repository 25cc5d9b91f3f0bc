/*
 * Registers the ghost renderer's dynamic textures with the client texture manager. At client start
 * it registers a 1x1 opaque white texture. For each object it turns imported RGBA byte data into
 * NativeImages and registers them. Imported ids embed the object id and the texture's list index,
 * so the returned id list follows the input order. A later unregister call releases that same
 * list.
 */
package pribevo.ots.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.List;

import pribevo.ots.client.platform.ClientPlatform;
import pribevo.ots.core.mesh.MeshTexture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;

/**
 * Textures owned by the ghost renderer. Imported texture ids are allocated per object so
 * two objects can each carry a texture 0 without colliding; ids are released through
 * {@link #unregister}.
 */
public final class GhostTextures {
    /** Single opaque white texel for textureless ghost quads. */
    public static final Identifier WHITE = Identifier.fromNamespaceAndPath("ots", "white");

    private GhostTextures() {
    }

    /**
     * The white texture is not created here; its registration is deferred to the platform's
     * client-started callback, which receives the client instance.
     */
    public static void init() {
        ClientPlatform.get().onClientStarted(client -> {
            NativeImage white = new NativeImage(1, 1, false);
            white.setPixel(0, 0, ARGB.color(0xFF, 0xFF, 0xFF, 0xFF));
            client.getTextureManager().register(WHITE, new DynamicTexture(() -> "ots white", white));
        });
    }

    /**
     * Ids follow "import/<objectId>/<index>", so object 7 with two textures gets import/7/0 and
     * import/7/1, and ids.get(i) always names textures.get(i).
     */
    public static List<Identifier> registerMeshTextures(final int objectId, final List<MeshTexture> textures) {
        final List<Identifier> ids = new ArrayList<>(textures.size());
        for (int index = 0; index < textures.size(); index++) {
            final Identifier id = Identifier.fromNamespaceAndPath("ots", "import/" + objectId + "/" + index);
            final NativeImage image = toNativeImage(textures.get(index));
            Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, image));
            ids.add(id);
        }
        return ids;
    }

    public static void unregister(final List<Identifier> ids) {
        for (final Identifier id : ids) {
            Minecraft.getInstance().getTextureManager().release(id);
        }
    }

    private static NativeImage toNativeImage(final MeshTexture texture) {
        // A zero width or height yields a 1x1 image, because NativeImage needs positive
        // dimensions.
        final boolean empty = texture.width == 0 || texture.height == 0;
        final int width = empty ? 1 : texture.width;
        final int height = empty ? 1 : texture.height;
        final NativeImage image = new NativeImage(width, height, false);
        if (empty) {
            image.setPixel(0, 0, ARGB.color(0xFF, 0xFF, 0xFF, 0xFF));
            return image;
        }
        // Texels are read as four bytes each, row-major, in R, G, B, A order, so texel (x, y)
        // starts at 4 * (width * y + x); for width 3, texel (1, 2) starts at byte 28. The & 0xFF
        // turns signed bytes into 0..255, and ARGB.color takes alpha first.
        for (int y = 0; y < texture.height; y++) {
            for (int x = 0; x < texture.width; x++) {
                final int i = 4 * (texture.width * y + x);
                final int r = texture.data[i] & 0xFF;
                final int g = texture.data[i + 1] & 0xFF;
                final int b = texture.data[i + 2] & 0xFF;
                final int a = texture.data[i + 3] & 0xFF;
                image.setPixel(x, y, ARGB.color(a, r, g, b));
            }
        }
        return image;
    }
}
