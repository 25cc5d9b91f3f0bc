// Stand-in for Minecraft's baked block-state models: air has no parts; every other state gets one part, the unit cube
// with one untinted quad per face, all faces on one blank (opaque white) sprite per block (cached per block).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Vector3f;
import org.joml.Vector3fc;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStateModelSet {
    private static final BlockStateModel EMPTY = (random, parts) -> { };
    /** The one atlas every block sprite sits on; the mod only binds it when drawing the Blocks ghost. */
    private static final Identifier BLOCK_ATLAS = Identifier.fromNamespaceAndPath("minecraft", "blocks");

    private final Map<Block, BlockStateModel> models = new HashMap<>();

    public BlockStateModel get(BlockState state) {
        return state.isAir() ? EMPTY : models.computeIfAbsent(state.getBlock(), block -> cube());
    }

    private static BlockStateModel cube() {
        // The blank placeholder texture: opaque white.
        NativeImage image = new NativeImage(16, 16, true);
        for (int i = 0; i < 16 * 16; i++) image.setPixel(i % 16, i / 16, 0xFFFFFFFF);
        BakedQuad.MaterialInfo material = new BakedQuad.MaterialInfo(
                new TextureAtlasSprite(BLOCK_ATLAS, new SpriteContents(image)), false);
        Map<Direction, List<BakedQuad>> quads = new EnumMap<>(Direction.class);
        for (Direction face : Direction.values()) {
            float plane = face.getStepX() + face.getStepY() + face.getStepZ() > 0 ? 1 : 0;
            Vector3fc[] corners = new Vector3fc[4];
            long[] uvs = new long[4];
            for (int i = 0; i < 4; i++) {
                // (a, b) walks (0,0) (0,1) (1,1) (1,0) over the face's two free axes; as UV it spans the sprite.
                float a = i / 2;
                float b = (i + 1) / 2 % 2;
                corners[i] = face.getStepX() != 0 ? new Vector3f(plane, a, b)
                        : face.getStepY() != 0 ? new Vector3f(a, plane, b) : new Vector3f(a, b, plane);
                // Packed as UVPair unpacks it: u's float bits high, v's low.
                uvs[i] = (long) Float.floatToIntBits(a) << 32 | Float.floatToIntBits(b) & 0xFFFFFFFFL;
            }
            quads.put(face, List.of(new BakedQuad(corners, uvs, material)));
        }
        BlockStateModelPart part = quads::get;
        return (random, parts) -> parts.add(part);
    }
}
