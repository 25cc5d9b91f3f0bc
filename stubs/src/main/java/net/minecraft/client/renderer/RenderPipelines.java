// Stand-in for Minecraft's built-in render pipelines.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    /**
     * Only a location here, no shaders.
     */
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder()
            .withLocation(Identifier.parse("pipeline/gui_textured")).build();

    private RenderPipelines() {
    }
}
