package pribevo.ots.client.render;

import net.minecraft.world.phys.AABB;

/**
 * The off-thread product of a section-ghost rebuild: the packed section data plus the full-grid
 * bounds that the selection outline needs, computed in the same off-thread pass.
 */
record GhostBuildResult(GhostSectionData data, AABB fullBounds) {
}
