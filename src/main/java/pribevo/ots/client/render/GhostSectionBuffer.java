package pribevo.ots.client.render;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * A ghost upload: one shared vertex buffer, its sections with their local bounds,
 * the whole-ghost bounds and an optional texture id.
 */
public final class GhostSectionBuffer implements AutoCloseable {
    // Null when there are no sections: nothing draws from it then
    private final @Nullable GpuBuffer vertexBuffer;
    private final List<GhostSection> sections;
    private final AABB bounds;
    private final @Nullable Identifier textureId;

    private GhostSectionBuffer(
        @Nullable GpuBuffer vertexBuffer,
        final List<GhostSection> sections,
        final AABB bounds,
        @Nullable Identifier textureId
    ) {
        this.vertexBuffer = vertexBuffer;
        this.sections = sections;
        this.bounds = bounds;
        this.textureId = textureId;
    }

    /**
     * An empty section list uploads nothing and leaves vertexBuffer null, so drawing code must
     * handle that case.
     */
    public static GhostSectionBuffer upload(final GhostSectionData data) {
        // 32: vertex buffer usage
        final var vertexBuffer = data.sections().isEmpty() ? null
            : RenderSystem.getDevice().createBuffer(() -> "OTS ghost vertex buffer",
                32, data.vertexData());
        // The result owns the GPU buffer and must be closed when it is replaced or dropped.
        return new GhostSectionBuffer(vertexBuffer, data.sections(), data.bounds(), data.textureId());
    }

    public @Nullable GpuBuffer vertexBuffer() {
        return vertexBuffer;
    }

    public List<GhostSection> sections() {
        return sections;
    }

    public AABB bounds() {
        return bounds;
    }

    public @Nullable Identifier textureId() {
        return textureId;
    }

    @Override
    public void close() {
        // The null check covers empty uploads, and the isClosed check makes repeated close calls
        // harmless.
        if (vertexBuffer != null && !vertexBuffer.isClosed()) {
            vertexBuffer.close();
        }
    }
}
