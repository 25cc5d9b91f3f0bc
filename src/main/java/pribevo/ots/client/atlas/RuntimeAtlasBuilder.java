/*
 * Builds and caches the block colour atlas the client matches against. For Pro it walks the block
 * registry and keeps each eligible default state whose six faces all resolve to an untinted sprite
 * with solid pixels, recording a colour and a deviation per face. Otherwise it loads the bundled
 * atlas file. Both caches are static fields filled lazily by get. The reload hook registered in
 * init clears both, so the next get after a reload builds or loads again from the new resources,
 * while peek only reports what is already cached.
 */
package pribevo.ots.client.atlas;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import pribevo.ots.Ots;
import pribevo.ots.client.api.ClientEntitlements;
import pribevo.ots.client.platform.ClientPlatform;
import pribevo.ots.core.block.BlockAtlas;
import pribevo.ots.core.block.BlockData;
import pribevo.ots.core.block.FaceDeviation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Pro's runtime atlas: samples every eligible registered block from the
 * live sprite images. Built once, cached, and dropped on resource reload.
 * Free users get the bundled atlas from {@link #get()} instead.
 */
public final class RuntimeAtlasBuilder {
    /**
     * One index per face is shared by the colour, deviation and sprite arrays, and the six values
     * are handed to BlockData and FaceDeviation in this order, so reordering it moves colours into
     * different face slots.
     */
    private static final Direction[] FACE_ORDER = {
        Direction.NORTH, Direction.SOUTH, Direction.UP, Direction.DOWN, Direction.EAST, Direction.WEST
    };
    /**
     * A fixed seed makes models with random variants pick the same parts on every build and in
     * faceSpritesOnly, so the sampled colours and the looked-up sprites come from the same parts.
     */
    private static final long MODEL_RANDOM_SEED = 42L;
    /**
     * One blacklist instance is shared by every eligibility check in every build.
     */
    private static final AtlasBlacklist BLACKLIST = new AtlasBlacklist();

    /** The runtime build, used for Pro. */
    private static ClientBlockAtlas cachedRuntime;

    /** The bundled atlas file, read on first use. */
    private static ClientBlockAtlas cachedBundled;

    private RuntimeAtlasBuilder() {}

    /**
     * Nothing is rebuilt here; the listener only nulls both caches so that the next get reads the
     * reloaded sprites instead of keeping colours from the old ones.
     */
    public static void init() {
        ClientPlatform.get().onResourceReload(() -> {
            cachedRuntime = null;
            cachedBundled = null;
        });
    }

    /** Free uses the bundled atlas; Pro builds one from the live sprites. */
    public static ClientBlockAtlas get() {
        // The entitlement is checked on every call, so a change of tier switches atlases without
        // clearing either cache.
        return ClientEntitlements.isPro() ? getRuntime() : getBundled();
    }

    /**
     * The current atlas without building it: {@code null} until one has
     * been built or loaded.
     */
    public static ClientBlockAtlas peek() {
        return ClientEntitlements.isPro() ? cachedRuntime : cachedBundled;
    }

    private static ClientBlockAtlas getRuntime() {
        // The first call after start-up or a reload pays for a full registry scan; build(false)
        // keeps blocks from every namespace.
        if (cachedRuntime == null) {
            cachedRuntime = build(false);
        }
        return cachedRuntime;
    }

    private static ClientBlockAtlas getBundled() {
        if (cachedBundled == null) {
            cachedBundled = BundledAtlasLoader.load();
        }
        return cachedBundled;
    }

    /**
     * Air goes first into states and sprites, and each accepted block is then added to the atlas,
     * states and sprites together, so the three stay in step. With vanillaOnly, only blocks in the
     * "minecraft" namespace are kept.
     */
    static ClientBlockAtlas build(boolean vanillaOnly) {
        BlockStateModelSet modelSet =
                Minecraft.getInstance().getModelManager().getBlockStateModelSet();
        BlockAtlas atlas = new BlockAtlas();
        List<BlockState> states = new ArrayList<>();
        List<TextureAtlasSprite[]> sprites = new ArrayList<>();

        states.add(Blocks.AIR.defaultBlockState());
        sprites.add(new TextureAtlasSprite[0]);

        SpriteColours colours = new SpriteColours();
        int eligible = 0;
        for (Block block : BuiltInRegistries.BLOCK) {
            BlockState state = block.defaultBlockState();
            // Eligibility is checked before the namespace filter, so blacklisted blocks are
            // skipped in both modes.
            if (!BlockEligibility.isEligible(block, state, BLACKLIST)) {
                continue;
            }
            Identifier key = BuiltInRegistries.BLOCK.getKey(block);
            if (vanillaOnly && !key.getNamespace().equals("minecraft")) {
                continue;
            }
            // Only the default state is sampled, so each block contributes at most one entry.
            Optional<FaceSample> sample = sampleFaces(state, modelSet, colours);
            if (sample.isEmpty()) {
                continue;
            }
            atlas.addBlock(key.toString(), sample.get().data());
            states.add(state);
            sprites.add(sample.get().sprites());
            eligible++;
        }
        // The count covers blocks actually added, not those that passed eligibility but failed
        // sampling.
        Ots.LOGGER.info("Built runtime block atlas: {} eligible blocks.", eligible);

        // Each array has eligible + 1 entries because air is at position 0.
        return new ClientBlockAtlas(
                atlas, states.toArray(new BlockState[0]), sprites.toArray(new TextureAtlasSprite[0][]));
    }

    /** One block's per-face colours plus its sprite per face; empty if any face is tinted or unusable. */
    private static Optional<FaceSample> sampleFaces(
            BlockState state, BlockStateModelSet modelSet, SpriteColours colours) {
        // For each face, all parts' quads for that direction are scanned; the first quad's sprite
        // is used, and any tinted quad rejects the block.
        BlockStateModel model = modelSet.get(state);
        List<BlockStateModelPart> parts = new ArrayList<>();
        model.collectParts(RandomSource.create(MODEL_RANDOM_SEED), parts);
        // A model that collects no parts yields no sample, and the block is left out.
        if (parts.isEmpty()) {
            return Optional.empty();
        }
        int[] packedColours = new int[FACE_ORDER.length];
        float[] deviations = new float[FACE_ORDER.length];
        TextureAtlasSprite[] faceSprites = new TextureAtlasSprite[FACE_ORDER.length];
        for (int i = 0; i < FACE_ORDER.length; i++) {
            TextureAtlasSprite sprite = null;
            for (BlockStateModelPart part : parts) {
                for (BakedQuad quad : part.getQuads(FACE_ORDER[i])) {
                    // Tint is checked on every quad, even after a sprite has been picked, so a
                    // tinted quad in a later part still rejects the block.
                    if (quad.materialInfo().isTinted()) {
                        return Optional.empty();
                    }
                    if (sprite == null) {
                        sprite = quad.materialInfo().sprite();
                    }
                }
            }
            // A face with no quads for its direction rejects the whole block, since all six
            // colours are needed.
            if (sprite == null) {
                return Optional.empty();
            }
            // The shared SpriteColours cache means a sprite reused on several faces or blocks is
            // read once per build.
            Optional<SpriteColours.Sample> sample = colours.sample(sprite);
            if (sample.isEmpty()) {
                return Optional.empty();
            }
            packedColours[i] = sample.get().colour();
            deviations[i] = sample.get().deviation();
            faceSprites[i] = sprite;
        }
        BlockData data = new BlockData(
                packedColours[0],
                packedColours[1],
                packedColours[2],
                packedColours[3],
                packedColours[4],
                packedColours[5],
                new FaceDeviation(
                        deviations[0], deviations[1], deviations[2], deviations[3], deviations[4], deviations[5]));
        return Optional.of(new FaceSample(data, faceSprites));
    }

    /**
     * The record holds the array built in sampleFaces as is.
     */
    private record FaceSample(BlockData data, TextureAtlasSprite[] sprites) {}

    /**
     * Collects the block's six face sprites without sampling their colours.
     * A face with no quads is left {@code null}.
     */
    static TextureAtlasSprite[] faceSpritesOnly(BlockState state, BlockStateModelSet modelSet) {
        // This uses the same part collection and seed as sampleFaces but never rejects: tinted
        // quads are accepted, and a model with no parts returns six nulls.
        BlockStateModel model = modelSet.get(state);
        List<BlockStateModelPart> parts = new ArrayList<>();
        model.collectParts(RandomSource.create(MODEL_RANDOM_SEED), parts);
        TextureAtlasSprite[] faceSprites = new TextureAtlasSprite[FACE_ORDER.length];
        for (int i = 0; i < FACE_ORDER.length; i++) {
            for (BlockStateModelPart part : parts) {
                for (BakedQuad quad : part.getQuads(FACE_ORDER[i])) {
                    if (faceSprites[i] == null) {
                        faceSprites[i] = quad.materialInfo().sprite();
                    }
                }
            }
        }
        return faceSprites;
    }
}
