package pribevo.ots.client.render;

import java.nio.ByteBuffer;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * CPU product of a section-ghost build: the packed vertex bytes, their sections,
 * the whole-ghost bounds and an optional draw texture. Uploaded via
 * GhostSectionBuffer.upload.
 */
public record GhostSectionData(
    ByteBuffer vertexData,
    List<GhostSection> sections,
    AABB bounds,
    @Nullable Identifier textureId
) {
}
