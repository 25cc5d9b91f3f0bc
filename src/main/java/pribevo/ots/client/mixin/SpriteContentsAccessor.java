/*
 * Client code casts a SpriteContents to this mixin interface so it can fetch the NativeImage held
 * in its private originalImage field.
 */
package pribevo.ots.client.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// Read-only accessor for the sprite's `originalImage`.
@Mixin(SpriteContents.class)
public interface SpriteContentsAccessor {
    @Accessor("originalImage")
    NativeImage ots$originalImage();
}
