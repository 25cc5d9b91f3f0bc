// Stand-in for Minecraft's built-in render types.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final RenderType LINES = new RenderType("lines");

    private RenderTypes() {
    }

    public static RenderType lines() {
        return LINES;
    }

    /**
     * Returns a new instance per call; Minecraft caches one per texture.
     */
    public static RenderType entityTranslucent(Identifier texture) {
        return new RenderType("entity_translucent " + texture);
    }
}
