// Stand-in for Minecraft's sprite placed on a texture atlas.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/**
 * Holds no atlas UV bounds, unlike Minecraft's sprite.
 */
public class TextureAtlasSprite {
    private final Identifier atlasLocation;
    private final SpriteContents contents;

    public TextureAtlasSprite(Identifier atlasLocation, SpriteContents contents) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
    }

    public Identifier atlasLocation() {
        return atlasLocation;
    }

    public SpriteContents contents() {
        return contents;
    }
}
