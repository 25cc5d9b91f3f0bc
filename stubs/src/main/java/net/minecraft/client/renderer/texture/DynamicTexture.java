// Stand-in for Minecraft's texture made from a NativeImage in memory; nothing is uploaded, so it keeps nothing.
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
    }
}
