package pribevo.ots.client.atlas;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/** Block tag search: the block registry's tags, each limited to the blocks the current atlas holds, matched by substring. Rebuilt whenever the atlas changes. */
public final class BlockTagIndex {

    /** The prefix marking a palette-filter input as a block-tag query. */
    public static final char TAG_PREFIX = '#';

    /** The atlas {@link #cached} was built for. */
    private static ClientBlockAtlas builtFor;
    private static BlockTagIndex cached;

    private final Map<String, List<String>> namesByTag;

    private BlockTagIndex(Map<String, List<String>> namesByTag) {
        this.namesByTag = namesByTag;
    }

    /** The index for the current atlas, rebuilt when the atlas has changed since the last call. */
    public static BlockTagIndex get() {
        ClientBlockAtlas atlas = RuntimeAtlasBuilder.get();
        // The atlas is compared by identity. A rebuilt atlas is a new object and forces a new
        // index, while repeated calls for the same atlas reuse the cached one.
        if (cached == null || builtFor != atlas) {
            cached = build(atlas);
            builtFor = atlas;
        }
        return cached;
    }

    /** Whether {@code text} is a block-tag query rather than a block-name query. */
    public static boolean isTagQuery(String text) {
        // Empty text is never a tag query.
        return !text.isEmpty() && text.charAt(0) == TAG_PREFIX;
    }

    /** The trimmed, lowercased search term behind a tag query, or empty when {@code text} is not one. */
    public static String tagQuery(String text) {
        // For example, "# Logs" becomes "logs".
        return isTagQuery(text) ? text.substring(1).trim().toLowerCase(Locale.ROOT) : "";
    }

    /** Tags whose id contains {@code query}, best matches first, then alphabetical. An empty query matches every tag. */
    public List<Match> matching(String query) {
        List<Match> matches = new ArrayList<>();
        for (Map.Entry<String, List<String>> tag : namesByTag.entrySet()) {
            // Plain substring match on the whole id, namespace included, so the query "minecraft"
            // matches every vanilla tag.
            if (tag.getKey().contains(query)) matches.add(new Match(tag.getKey(), tag.getValue().size()));
        }
        // Sorted by rank first, with ties broken alphabetically by id.
        matches.sort(Comparator.comparingInt((Match match) -> rank(match.tagId(), query)).thenComparing(Match::tagId));
        return matches;
    }

    /** The union of the block names carried by {@link #matching} tags. */
    public Set<String> blockNames(String query) {
        // A block held by several matching tags appears once, at the position of the first tag
        // that carried it.
        Set<String> names = new LinkedHashSet<>();
        for (Match match : matching(query)) {
            names.addAll(namesByTag.getOrDefault(match.tagId(), List.of()));
        }
        return names;
    }

    /** Block names carried by {@code tagId}, in registry order; empty for an unknown tag. */
    public List<String> members(String tagId) {
        return namesByTag.getOrDefault(tagId, List.of());
    }

    /** Whether no tag holds any atlas block. */
    public boolean isEmpty() {
        return namesByTag.isEmpty();
    }

    public record Match(String tagId, int blockCount) {}

    /** Best-first: exact id, then exact path, then path prefix, then contains. */
    private static int rank(String tagId, String query) {
        if (tagId.equals(query)) return 0;
        int colon = tagId.indexOf(':');
        // An id with no colon counts whole as its path.
        String path = colon < 0 ? tagId : tagId.substring(colon + 1);
        if (path.equals(query)) return 1;
        // For the query "log", "minecraft:logs" ranks 2 and "minecraft:oak_logs" ranks 3.
        return path.startsWith(query) ? 2 : 3;
    }

    private static BlockTagIndex build(ClientBlockAtlas atlas) {
        Set<String> atlasNames = new HashSet<>();
        // Starts at 1 so that air never joins any tag.
        for (int id = 1; id < atlas.atlas().size(); id++) {
            atlas.atlas().getBlockName(id).ifPresent(atlasNames::add);
        }

        Map<String, List<String>> namesByTag = new TreeMap<>();
        for (HolderSet.Named<Block> tag : BuiltInRegistries.BLOCK.getTags().toList()) {
            // Unbound tags have no resolved contents and are skipped.
            if (!tag.isBound()) continue;
            List<String> members = eligibleMembers(tag, atlasNames);
            // Tags with no atlas block are left out, so isEmpty means no tag touches the atlas.
            if (!members.isEmpty()) namesByTag.put(tag.key().location().toString(), members);
        }
        return new BlockTagIndex(namesByTag);
    }

    /** Registry-ordered member names that are in the atlas. */
    private static List<String> eligibleMembers(HolderSet.Named<Block> tag, Set<String> atlasNames) {
        List<String> members = new ArrayList<>();
        for (Holder<Block> holder : tag) {
            Identifier key = BuiltInRegistries.BLOCK.getKey(holder.value());
            if (key != null && atlasNames.contains(key.toString())) members.add(key.toString());
        }
        // The copy is immutable, so callers of members cannot alter the index.
        return List.copyOf(members);
    }
}
