/*
 * Rebuilds a client atlas from a bundled JSON list of block names and face data, keeping only
 * names that still resolve in the block registry and pairing each with its default state and face
 * sprites. The state and sprite arrays start with an air placeholder and grow in step with each
 * atlas.addBlock call. readEntries throws when the resource is absent or unreadable.
 * resolveDefaultState returns null for unparsable or unregistered names, and load counts and skips
 * those entries. Loading needs the client's model manager to be ready, since sprites come from its
 * block state model set.
 */
package pribevo.ots.client.atlas;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import pribevo.ots.Ots;
import pribevo.ots.core.block.BlockAtlas;
import pribevo.ots.core.block.BlockAtlasJson;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Rebuilds a runtime atlas from the atlas bundled in {@code assets/ots/atlas/vanilla_atlas.json}. */
final class BundledAtlasLoader {

    private static final String RESOURCE_PATH = "/assets/ots/atlas/vanilla_atlas.json";

    private BundledAtlasLoader() {}

    /** Resolves each saved block name to its default state; an entry that no longer resolves is skipped. */
    static ClientBlockAtlas load() {
        List<BlockAtlasJson.Entry> entries = readEntries();

        BlockStateModelSet modelSet = Minecraft.getInstance().getModelManager().getBlockStateModelSet();

        BlockAtlas atlas = new BlockAtlas();
        List<BlockState> statesById = new ArrayList<>();
        List<TextureAtlasSprite[]> spritesById = new ArrayList<>();
        // Slot 0 is air, so later entries in these arrays line up with the atlas entries added in
        // the loop.
        statesById.add(Blocks.AIR.defaultBlockState());
        spritesById.add(new TextureAtlasSprite[0]);

        int dropped = 0;
        // Only resolved entries reach addBlock, statesById and spritesById, and all three get them
        // together, so the arrays stay aligned.
        for (BlockAtlasJson.Entry entry : entries) {
            BlockState state = resolveDefaultState(entry.name());
            if (state == null) {
                ++dropped;
                continue;
            }
            atlas.addBlock(entry.name(), entry.faces());
            statesById.add(state);
            spritesById.add(RuntimeAtlasBuilder.faceSpritesOnly(state, modelSet));
        }

        // Subtracting one leaves the air slot out of the block count.
        Ots.LOGGER.info("Loaded bundled vanilla atlas: {} blocks ({} unresolvable entries dropped).", atlas.size() - 1, dropped);
        return new ClientBlockAtlas(atlas, statesById.toArray(new BlockState[0]), spritesById.toArray(new TextureAtlasSprite[0][]));
    }

    private static List<BlockAtlasJson.Entry> readEntries() {
        InputStream stream = BundledAtlasLoader.class.getResourceAsStream(RESOURCE_PATH);
        if (stream == null) {
            throw new IllegalStateException("Bundled vanilla atlas missing from the mod jar at " + RESOURCE_PATH
                    + ". Generate it with /ots_dump_atlas in a pack-free dev client and copy it into src/main/resources/assets/ots/atlas/.");
        }
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return BlockAtlasJson.deserialize(reader);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read the bundled vanilla atlas.", e);
        }
    }

    private static BlockState resolveDefaultState(String name) {
        Identifier id = Identifier.tryParse(name);
        if (id == null) return null;
        Block block = BuiltInRegistries.BLOCK.getValue(id);
        // The block registry hands back a default block for an unknown id rather than null, so the
        // key is compared back to the id to detect names that aren't registered.
        return BuiltInRegistries.BLOCK.getKey(block).equals(id) ? block.defaultBlockState() : null;
    }
}
