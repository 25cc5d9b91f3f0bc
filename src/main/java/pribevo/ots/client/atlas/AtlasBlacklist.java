package pribevo.ots.client.atlas;

import java.util.HashSet;
import java.util.Set;

import pribevo.ots.client.config.OtsClientConfig;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BuddingAmethystBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.InfestedBlock;
import net.minecraft.world.level.block.TntBlock;

/** Blocks the atlas won't include: falling blocks, TNT, infested, budding amethyst, and amethyst clusters, plus the block ids listed in the client config's {@code atlasBlacklist}. */
public final class AtlasBlacklist {

    private final Set<Class<? extends Block>> blacklisted = new HashSet<>();
    private final Set<String> blacklistedNames = new HashSet<>();

    public AtlasBlacklist() {
        blacklisted.add(FallingBlock.class);
        blacklisted.add(TntBlock.class);
        blacklisted.add(InfestedBlock.class);
        blacklisted.add(BuddingAmethystBlock.class);
        blacklisted.add(AmethystClusterBlock.class);

        // The config list is copied once here, so later config changes only reach a blacklist
        // built afterwards.
        blacklistedNames.addAll(OtsClientConfig.get().atlasBlacklist());
    }

    /** Excludes every block of {@code blockClass} (and its subclasses). */
    public void add(Class<? extends Block> blockClass) {
        blacklisted.add(blockClass);
    }

    /**
     * Removes only the exact class entry. A subclass stays excluded while any superclass of it is
     * still listed.
     */
    public void remove(Class<? extends Block> blockClass) {
        blacklisted.remove(blockClass);
    }

    /** Whether {@code block} is blacklisted by its registry id or by its class. */
    public boolean isBlacklisted(Block block) {
        // The name check compares full registry ids with the namespace, e.g. "minecraft:stone". A
        // config entry without a namespace never matches.
        if (blacklistedNames.contains(BuiltInRegistries.BLOCK.getKey(block).toString())) {
            return true;
        }
        // isInstance also matches subclasses, so listing FallingBlock excludes every block that
        // extends it.
        for (Class<? extends Block> blockClass : blacklisted) {
            if (blockClass.isInstance(block)) {
                return true;
            }
        }
        return false;
    }
}
