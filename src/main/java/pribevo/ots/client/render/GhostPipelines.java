package pribevo.ots.client.render;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

/**
 * Render pipelines of the section ghosts. Every one reads the 24-byte vertex the ghost builders
 * write (position 3 floats, UV 2 floats, RGBA 4 bytes) as indexed quads, samples one texture
 * (the block atlas or the white texel) and multiplies by a colour modulator carrying the alpha.
 *
 * Voxel and block ghosts draw as a pair: a depth-only pre-pass, then a blended colour pass that
 * only passes where it matches that depth, so a translucent ghost shows its front faces alone.
 */
public final class GhostPipelines {
    /**
     * The depth passes are culled and write depth only, so each ghost fills depth from its front
     * faces alone.
     */
    public static final RenderPipeline VOXEL_DEPTH = depthPass("ghost_voxel_depth");
    public static final RenderPipeline VOXEL = colourPass("ghost_voxel");
    public static final RenderPipeline BLOCK_DEPTH = depthPass("ghost_block_depth");
    public static final RenderPipeline BLOCK = colourPass("ghost_block");

    /**
     * Splat quads are blended with no depth write and no pre-pass, since overlapping splats must
     * all add up; they are not back-face culled, so a quad shows from either side.
     */
    static final RenderPipeline SPLAT = RenderPipeline.builder()
        .withLocation(location("ghost_splat"))
        .withBlend(true)
        .withDepthWrite(false)
        .withCull(false)
        .build();

    private GhostPipelines() {
    }

    /**
     * Colour writes are off: this pass only lays down the nearest depth for the colour pass to
     * match.
     */
    private static RenderPipeline depthPass(final String name) {
        return RenderPipeline.builder()
            .withLocation(location(name))
            .withColorWrite(false)
            .withDepthWrite(true)
            .withCull(true)
            .build();
    }

    /**
     * Culled like the depth pass, so both passes draw the same set of faces.
     */
    private static RenderPipeline colourPass(final String name) {
        // The depth is already written by the pre-pass, so this pass only tests against it.
        return RenderPipeline.builder()
            .withLocation(location(name))
            .withBlend(true)
            .withDepthWrite(false)
            .withCull(true)
            .build();
    }

    private static Identifier location(final String name) {
        // For example, "ghost_voxel" becomes "ots:pipeline/ghost_voxel".
        return Identifier.fromNamespaceAndPath("ots", "pipeline/" + name);
    }
}
