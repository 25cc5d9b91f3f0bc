// Stand-in for Minecraft's baked model quad: four corner positions, their packed UVs (see UVPair) and its material.
package net.minecraft.client.resources.model.geometry;

import org.joml.Vector3fc;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public class BakedQuad {
    private final Vector3fc[] positions;
    private final long[] packedUVs;
    private final MaterialInfo materialInfo;

    public BakedQuad(Vector3fc[] positions, long[] packedUVs, MaterialInfo materialInfo) {
        this.positions = positions;
        this.packedUVs = packedUVs;
        this.materialInfo = materialInfo;
    }

    public Vector3fc position(int corner) {
        return positions[corner];
    }

    public long packedUV(int corner) {
        return packedUVs[corner];
    }

    public MaterialInfo materialInfo() {
        return materialInfo;
    }

    /** The sprite a quad samples and whether it is tinted. */
    public record MaterialInfo(TextureAtlasSprite sprite, boolean isTinted) {
    }
}
