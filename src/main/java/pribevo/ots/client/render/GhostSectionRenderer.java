package pribevo.ots.client.render;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionfc;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Draws uploaded ghost sections after the translucent level pass: the sections inside the view
 * frustum, each as a range of quads of the shared vertex buffer.
 */
public final class GhostSectionRenderer {
    // 64: index buffer usage
    private static final int INDEX_USAGE = 64;

    /**
     * One index buffer of quads (0 1 2, 2 3 0, then the next four vertices) shared by every draw.
     * Each section draws from index 0 with its first vertex as the base, so the buffer only has
     * to be as long as the largest section.
     */
    private static GpuBuffer quadIndices;
    /**
     * Number of indices quadIndices holds, always a multiple of 6. It is 0 until the first draw.
     */
    private static int quadIndexCapacity;

    // Reused by every draw, which all run on the render thread, so a frame allocates no lists.
    private static final List<GhostSection> VISIBLE = new ArrayList<>();
    private static final List<Ranked> RANKED = new ArrayList<>();
    /**
     * Reversed so that the largest squared distance sorts first.
     */
    private static final Comparator<Ranked> FARTHEST_FIRST =
        Comparator.comparingDouble(Ranked::distanceSquared).reversed();

    private GhostSectionRenderer() {
    }

    /**
     * Draws the depth pre-pass and then the colour pass over the visible sections.
     *
     * @param objectPosition world position of the sections' local origin
     */
    public static void render(
        final GhostSectionBuffer buffer, final RenderPipeline depthPipeline, final RenderPipeline colourPipeline,
        final float alpha, final Vector3d objectPosition, final Matrix4fc pose, final Vec3 cameraPos, final Frustum frustum
    ) {
        // With no vertex buffer uploaded, nothing is drawn and no pass is opened.
        if (buffer.vertexBuffer() == null) {
            return;
        }
        // Cleared first, since the list still holds the previous call's sections.
        VISIBLE.clear();
        int largest = 0;
        for (final GhostSection section : buffer.sections()) {
            // Section bounds are object-local, so moving them by the object position gives the
            // world box the frustum tests.
            if (frustum.isVisible(section.localBounds().move(objectPosition.x, objectPosition.y, objectPosition.z))) {
                VISIBLE.add(section);
                // Only visible sections size the index buffer for this draw.
                largest = Math.max(largest, section.indexCount());
            }
        }
        // Returning here avoids opening a render pass that would draw nothing.
        if (VISIBLE.isEmpty()) {
            return;
        }
        // Camera-relative, so large world coordinates lose no float precision.
        final Matrix4f modelView = new Matrix4f(pose).translate(
            (float) (objectPosition.x - cameraPos.x), (float) (objectPosition.y - cameraPos.y), (float) (objectPosition.z - cameraPos.z));
        // One pass draws the same visible list twice. The depth pipeline must run first, so that
        // the colour pass finds the depth it matches.
        try (RenderPass pass = openPass(buffer, modelView, alpha, largest)) {
            pass.setPipeline(depthPipeline);
            drawSections(pass, VISIBLE);
            pass.setPipeline(colourPipeline);
            drawSections(pass, VISIBLE);
        }
    }

    /**
     * Draws splat sections, whose vertices are in scaled local space: model-view =
     * pose * T(objectPosition - camera) * R * T(-localOrigin).
     */
    public static void renderSplats(
        final GhostSectionBuffer buffer, final Vector3d objectPosition, final Quaternionfc rotation,
        final Vector3fc localOrigin, final Matrix4fc pose, final Vec3 cameraPos, final Frustum frustum
    ) {
        if (buffer.vertexBuffer() == null) {
            return;
        }
        // Camera-relative translation, then rotation, then the shift by -localOrigin, as in the
        // model-view formula above.
        final Matrix4f local = new Matrix4f()
            .translation((float) (objectPosition.x - cameraPos.x), (float) (objectPosition.y - cameraPos.y), (float) (objectPosition.z - cameraPos.z))
            .rotate(rotation)
            .translate(-localOrigin.x(), -localOrigin.y(), -localOrigin.z());
        RANKED.clear();
        int largest = 0;
        for (final GhostSection section : buffer.sections()) {
            // The transformed box is camera-relative. Adding the camera position back gives the
            // world box the frustum expects.
            final AABB relative = transformBox(local, section.localBounds());
            if (frustum.isVisible(relative.move(cameraPos.x, cameraPos.y, cameraPos.z))) {
                RANKED.add(new Ranked(section, centreDistanceSquared(relative)));
                largest = Math.max(largest, section.indexCount());
            }
        }
        if (RANKED.isEmpty()) {
            return;
        }
        // Splats blend without writing depth, so the farthest sections go first and nearer
        // splats land on top of them.
        RANKED.sort(FARTHEST_FIRST);
        // Alpha stays 1 here because each splat carries its own alpha in its vertex colour.
        try (RenderPass pass = openPass(buffer, new Matrix4f(pose).mul(local), 1.0F, largest)) {
            pass.setPipeline(GhostPipelines.SPLAT);
            for (final Ranked entry : RANKED) {
                pass.drawIndexed(entry.section().firstVertex(), entry.section().indexCount());
            }
        }
    }

    /** @param largestIndexCount the most indices one of the sections to draw needs */
    private static RenderPass openPass(
        final GhostSectionBuffer buffer, final Matrix4fc modelView, final float alpha, final int largestIndexCount
    ) {
        final RenderPass pass = RenderSystem.getDevice().createRenderPass(() -> "OTS ghost");
        pass.setVertexBuffer(buffer.vertexBuffer());
        // This may replace and close the previous shared index buffer, so it is fetched for every
        // pass.
        pass.setIndexBuffer(quadIndices(largestIndexCount));
        // Voxel and splat ghosts carry no texture; the white texel leaves their vertex colour as is.
        pass.bindTexture(buffer.textureId() != null ? buffer.textureId() : GhostTextures.WHITE);
        pass.setModelView(modelView);
        pass.setColorModulator(1.0F, 1.0F, 1.0F, alpha);
        return pass;
    }

    private static void drawSections(final RenderPass pass, final List<GhostSection> sections) {
        for (final GhostSection section : sections) {
            // The section's first vertex is the base vertex, so indices 0..indexCount of the
            // shared buffer address this section's own quads.
            pass.drawIndexed(section.firstVertex(), section.indexCount());
        }
    }

    /** The shared quad index buffer, regrown (doubling) when a draw needs more indices. */
    private static GpuBuffer quadIndices(final int indexCount) {
        // The existing buffer is reused whenever it already holds enough indices.
        if (quadIndices != null && quadIndexCapacity >= indexCount) {
            return quadIndices;
        }
        // Doubling example: capacity 60, need 90 gives max(120, 90, 6) = 120, so 20 quads. The
        // floor of 6 gives at least one quad when both numbers are 0.
        final int quads = Math.max(Math.max(quadIndexCapacity * 2, indexCount), 6) / 6;
        final ByteBuffer data = ByteBuffer.allocateDirect(quads * 6 * Integer.BYTES).order(ByteOrder.nativeOrder());
        for (int quad = 0; quad < quads; quad++) {
            final int base = quad * 4;
            // Quad 1 writes 4 5 6 and then 6 7 4.
            data.putInt(base).putInt(base + 1).putInt(base + 2);
            data.putInt(base + 2).putInt(base + 3).putInt(base);
        }
        // Flipped so the upload reads from 0 up to the written length.
        data.flip();
        // The old buffer is closed only after the replacement data is ready.
        if (quadIndices != null) {
            quadIndices.close();
        }
        quadIndices = RenderSystem.getDevice().createBuffer(() -> "OTS ghost quad indices", INDEX_USAGE, data);
        quadIndexCapacity = quads * 6;
        return quadIndices;
    }

    /** Box around the eight corners of {@code box} moved through {@code matrix}. */
    private static AABB transformBox(final Matrix4f matrix, final AABB box) {
        // Infinite starts let the first corner set both min and max.
        final Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
        final Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
        final Vector3f corner = new Vector3f();
        // Bits 0, 1 and 2 of i pick min or max on x, y and z. All eight corners are needed,
        // because after rotation any of them can be the extreme.
        for (int i = 0; i < 8; i++) {
            matrix.transformPosition(
                (float) ((i & 1) == 0 ? box.minX : box.maxX),
                (float) ((i & 2) == 0 ? box.minY : box.maxY),
                (float) ((i & 4) == 0 ? box.minZ : box.maxZ), corner);
            min.min(corner);
            max.max(corner);
        }
        return new AABB(min.x, min.y, min.z, max.x, max.y, max.z);
    }

    private record Ranked(GhostSection section, double distanceSquared) {
    }

    /** Squared distance from the camera, which sits at the origin of camera-relative space. */
    private static double centreDistanceSquared(final AABB relative) {
        // The box centre is used, not its nearest point, so overlapping boxes rank by centre
        // alone.
        final double x = (relative.minX + relative.maxX) * 0.5;
        final double y = (relative.minY + relative.maxY) * 0.5;
        final double z = (relative.minZ + relative.maxZ) * 0.5;
        return x * x + y * y + z * z;
    }
}
