/*
 * Describes one drawable range of a shared ghost vertex buffer.
 */
package pribevo.ots.client.render;

import net.minecraft.world.phys.AABB;

public record GhostSection(AABB localBounds, int firstVertex, int vertexCount) {
    /**
     * Quads as two triangles: 8 vertices give 12 indices.
     */
    public int indexCount() {
        return (vertexCount / 4) * 6;
    }
}
