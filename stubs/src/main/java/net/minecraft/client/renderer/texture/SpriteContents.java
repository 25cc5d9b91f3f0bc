// Stand-in for Minecraft's sprite pixels: a size and the original image (field named as the mod's accessor names it).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class SpriteContents {
    private final NativeImage originalImage;

    public SpriteContents(NativeImage originalImage) {
        this.originalImage = originalImage;
    }

    public int width() {
        return originalImage.getWidth();
    }

    public int height() {
        return originalImage.getHeight();
    }
}
