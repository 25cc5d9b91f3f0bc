package pribevo.ots.client.atlas;

import pribevo.ots.core.block.BlockAtlas;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.level.block.state.BlockState;

/** A loaded atlas paired with the default {@link BlockState} and the face sprites for every atlas id. Index 0 is air. */
public record ClientBlockAtlas(BlockAtlas atlas, BlockState[] statesById, TextureAtlasSprite[][] spritesById) {}
