/*
 * For each palette block name, looks up its id in the block atlas and its default block state. It
 * then picks one baked quad per face direction from that state's model, plus an alpha based on
 * whether the state is solid-render. Results are keyed by block id, the id BlockGhostBuilder reads
 * from each grid cell. The direction order matches the builder's neighbour bit order, so
 * quads[bit] is the face for that bit.
 */
package pribevo.ots.client.render.block;

import it.unimi.dsi.fastutil.ints.Int2FloatMap;
import it.unimi.dsi.fastutil.ints.Int2FloatOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import pribevo.ots.client.render.GhostConstants;
import pribevo.ots.core.block.BlockAtlas;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Resolves each palette entry's default block state to one quad per direction.
 */
public final class BlockGhostSpriteResolver {
    /**
     * The index is the face bit: 0 east, 1 west, 2 up, 3 down, 4 south, 5 north. This matches the
     * neighbour offset tables and shade switch in BlockGhostBuilder.
     */
    private static final Direction[] BIT_TO_DIRECTION = {
        Direction.EAST, Direction.WEST, Direction.UP, Direction.DOWN, Direction.SOUTH, Direction.NORTH
    };

    /** Fixed seed so randomised models always resolve to the same variant. */
    private static final long MODEL_RANDOM_SEED = 42L;

    private BlockGhostSpriteResolver() {
    }

    public record Resolved(
        Int2ObjectMap<BakedQuad[]> quadsByBlockId,
        Int2FloatMap alphaByBlockId
    ) {
    }

    /**
     * A palette name absent from the atlas throws IllegalStateException. A repeated name writes
     * the same id's entries again.
     */
    public static Resolved resolve(final BlockAtlas blockAtlas, final List<String> paletteBlockNames) {
        final BlockStateModelSet modelSet = Minecraft.getInstance().getModelManager().getBlockStateModelSet();
        final Int2ObjectOpenHashMap<BakedQuad[]> quadsByBlockId = new Int2ObjectOpenHashMap<>();
        final Int2FloatOpenHashMap alphaByBlockId = new Int2FloatOpenHashMap();
        for (final String blockName : paletteBlockNames) {
            final int blockId = blockAtlas.getBlockId(blockName).orElseThrow(() -> new IllegalStateException(
                "Palette block '" + blockName + "' missing from its own block mesh atlas."));
            final BlockState state = ((Block) BuiltInRegistries.BLOCK.getValue(Identifier.parse(blockName))).defaultBlockState();
            quadsByBlockId.put(blockId, quadsFor(state, modelSet));
            // Solid-render states get the opaque alpha constant; every other state gets the
            // translucent one.
            alphaByBlockId.put(blockId, state.isSolidRender() ? GhostConstants.BLOCK_OPAQUE_ALPHA : GhostConstants.BLOCK_TRANSLUCENT_ALPHA);
        }
        return new Resolved(quadsByBlockId, alphaByBlockId);
    }

    /**
     * A new RandomSource with the fixed seed on each call makes the collected parts repeatable for
     * the same state.
     */
    private static BakedQuad[] quadsFor(final BlockState state, final BlockStateModelSet modelSet) {
        final BlockStateModel model = modelSet.get(state);
        final List<BlockStateModelPart> parts = new ArrayList<>();
        model.collectParts(RandomSource.create(MODEL_RANDOM_SEED), parts);
        final BakedQuad[] quads = new BakedQuad[BIT_TO_DIRECTION.length];
        for (int bit = 0; bit < BIT_TO_DIRECTION.length; bit++) {
            final Direction direction = BIT_TO_DIRECTION[bit];
            // The first part with any quad for the direction wins, and only its first quad is
            // kept. A direction with no quads in any part stays null, which the builder treats as
            // no face.
            for (final BlockStateModelPart part : parts) {
                final List<BakedQuad> partQuads = part.getQuads(direction);
                if (!partQuads.isEmpty()) {
                    quads[bit] = partQuads.get(0);
                    break;
                }
            }
        }
        return quads;
    }
}
