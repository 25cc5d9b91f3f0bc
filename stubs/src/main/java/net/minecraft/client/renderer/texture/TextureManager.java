// Stand-in for Minecraft's texture registry: it accepts textures by id and their release, and keeps none (nothing draws them).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class TextureManager {
    public void register(Identifier id, AbstractTexture texture) {
    }

    public void release(Identifier id) {
    }
}
