/*
 * Turns a block-mesh grid into one shared vertex buffer of textured quads, split into fixed-size
 * sections, using two passes over the grid. The first pass skips cells outside the slice band or
 * already occupied in the world. It grows the bounds over the remaining cells, counts faces not
 * hidden by neighbours and sums them per section. Section vertex ranges are then laid out back to
 * back. The second pass repeats the same filtering and culling and writes each face's four
 * vertices at its section's running offset. Both passes must apply identical rules, or the written
 * data would not fit the counted sizes.
 */
package pribevo.ots.client.render.block;

import it.unimi.dsi.fastutil.ints.Int2FloatMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import pribevo.ots.client.render.GhostConstants;
import pribevo.ots.client.render.GhostSection;
import pribevo.ots.client.render.GhostSectionData;
import pribevo.ots.client.render.SliceRange;
import pribevo.ots.core.block.BlockMesh;
import pribevo.ots.core.common.VoxelKey;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3fc;

/**
 * Builds the ghost's block mesh: one unit cube per block-mesh cell, faces culled
 * against neighbours, textures from the baked Minecraft model.
 */
public final class BlockGhostBuilder {
    /**
     * Each vertex is 24 bytes: position x, y, z and u, v as five floats (20 bytes), then the shade
     * byte three times for RGB and one alpha byte.
     */
    private static final int BYTES_PER_VERTEX = 24;

    /** Neighbour offsets in neighbourhood bit order: EAST, WEST, UP, DOWN, SOUTH, NORTH. */
    private static final int[] NEIGHBOUR_DX = {1, -1, 0, 0, 0, 0};
    private static final int[] NEIGHBOUR_DY = {0, 0, 1, -1, 0, 0};
    private static final int[] NEIGHBOUR_DZ = {0, 0, 0, 0, 1, -1};

    private BlockGhostBuilder() {
    }

    /**
     * @param quadsByBlockId per-direction quads (null for absent directions) indexed by local block id
     * @param alphaByBlockId per-local-block-id alpha; ids without an entry are opaque
     * @param sliceRange inclusive object-local Y band
     * @param occupiedKeys object-local keys whose world position is already occupied; these
     *                     cells are skipped and do not hide their neighbours' faces
     */
    public static GhostSectionData build(
        final Long2LongOpenHashMap grid,
        final Int2ObjectMap<BakedQuad[]> quadsByBlockId,
        final Int2FloatMap alphaByBlockId,
        final SliceRange sliceRange,
        final LongSet occupiedKeys
    ) {
        // Maps a packed section key to the number of visible faces counted for that section.
        final Long2IntOpenHashMap sectionFaceCounts = new Long2IntOpenHashMap();
        // The min/max values start at zero only as placeholders. The first visible cell overwrites
        // them, which hasVisibleCells tracks.
        boolean hasVisibleCells = false;
        int minX = 0;
        int minY = 0;
        int minZ = 0;
        int maxX = 0;
        int maxY = 0;
        int maxZ = 0;
        long totalFaces = 0L;
        Identifier atlasTexture = null;

        final LongIterator counting = grid.keySet().iterator();
        while (counting.hasNext()) {
            final long key = counting.nextLong();
            final long cell = grid.get(key);
            final int x = VoxelKey.unpackX(key);
            final int y = VoxelKey.unpackY(key);
            final int z = VoxelKey.unpackZ(key);
            if (!sliceRange.contains(y) || occupiedKeys.contains(key)) {
                continue;
            }
            if (!hasVisibleCells) {
                hasVisibleCells = true;
                minX = x;
                maxX = x;
                minY = y;
                maxY = y;
                minZ = z;
                maxZ = z;
            } else {
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                minZ = Math.min(minZ, z);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
                maxZ = Math.max(maxZ, z);
            }

            // Bounds already include every in-band, unoccupied cell, even when its block has no
            // quads or all its faces are culled; such cells add no faces.
            final BakedQuad[] quads = quadsByBlockId.get(BlockMesh.getBlockId(cell));
            if (quads == null) {
                continue;
            }
            // A set bit means that direction's face is hidden. A face is also skipped when the
            // model has no quad for that direction.
            final long occluders = occludingNeighbours(cell, x, y, z, sliceRange, occupiedKeys);
            int faceCount = 0;
            for (int bit = 0; bit < 6; bit++) {
                if ((occluders & (1L << bit)) != 0L || quads[bit] == null) continue;
                faceCount++;
                // Only the first counted face's sprite sets the atlas texture reported in the
                // result.
                if (atlasTexture == null) {
                    atlasTexture = quads[bit].materialInfo().sprite().atlasLocation();
                }
            }
            if (faceCount == 0) {
                continue;
            }
            sectionFaceCounts.addTo(sectionKey(x, y, z), faceCount);
            totalFaces += faceCount;
        }

        // Each face is 4 vertices of 24 bytes, or 96 bytes; 1,000 faces need 96,000 bytes.
        final long totalBytes = totalFaces * 4L * BYTES_PER_VERTEX;
        if (totalBytes > Integer.MAX_VALUE) {
            // All sections share one vertex buffer addressed by int offsets.
            throw new IllegalStateException("Ghost geometry too large for one vertex buffer: " + totalFaces + " faces.");
        }
        // A direct buffer in native byte order, written only with absolute puts, so its position
        // stays at zero.
        final ByteBuffer vertices = ByteBuffer.allocateDirect((int) totalBytes).order(ByteOrder.nativeOrder());

        final List<GhostSection> sections = new ArrayList<>(sectionFaceCounts.size());
        final Long2IntOpenHashMap write = new Long2IntOpenHashMap(sectionFaceCounts.size());
        int firstVertex = 0;
        // Sections are laid out in the map's iteration order. For example, counts of 3 and 5 faces
        // give sections of 12 and 20 vertices starting at vertices 0 and 12, with byte offsets 0
        // and 288.
        for (final Long2IntMap.Entry entry : sectionFaceCounts.long2IntEntrySet()) {
            final int vertexCount = entry.getIntValue() * 4;
            sections.add(new GhostSection(sectionBounds(entry.getLongKey()), firstVertex, vertexCount));
            // write holds each section's next byte offset, starting at its first vertex times 24.
            write.put(entry.getLongKey(), firstVertex * BYTES_PER_VERTEX);
            firstVertex += vertexCount;
        }

        final LongIterator emitting = grid.keySet().iterator();
        while (emitting.hasNext()) {
            final long key = emitting.nextLong();
            final long cell = grid.get(key);
            // Here the quad lookup comes before the slice and occupancy tests, the reverse of the
            // counting pass; both orders skip exactly the same cells.
            final BakedQuad[] quads = quadsByBlockId.get(BlockMesh.getBlockId(cell));
            if (quads == null) {
                continue;
            }
            final int x = VoxelKey.unpackX(key);
            final int y = VoxelKey.unpackY(key);
            final int z = VoxelKey.unpackZ(key);
            if (!sliceRange.contains(y) || occupiedKeys.contains(key)) {
                continue;
            }
            final long occluders = occludingNeighbours(cell, x, y, z, sliceRange, occupiedKeys);
            final long sectionKey = sectionKey(x, y, z);
            // The cursor advances 96 bytes per emitted face and is stored back, so the next cell
            // in the same section continues after it.
            int cursor = write.get(sectionKey);
            // Block ids without an alpha entry use 1.0, which becomes byte 255.
            final int alphaByte = colourByte(alphaByBlockId.getOrDefault(BlockMesh.getBlockId(cell), 1.0F));
            for (int bit = 0; bit < 6; bit++) {
                if ((occluders & (1L << bit)) != 0L) continue;
                final BakedQuad quad = quads[bit];
                if (quad == null) continue;
                // The shade depends only on the face direction and is written into all three
                // colour bytes.
                cursor = appendFace(vertices, cursor, x, y, z, quad, colourByte(shadeFor(bit)), alphaByte);
            }
            write.put(sectionKey, cursor);
        }

        // Cells are unit cubes, so the upper corner is max + 1; one cell at (2, 5, -1) gives
        // bounds (2, 5, -1) to (3, 6, 0). With no visible cell, the bounds are a zero-size box at
        // the origin.
        final AABB fullBounds = hasVisibleCells
            ? new AABB(minX, minY, minZ, maxX + 1.0, maxY + 1.0, maxZ + 1.0)
            : new AABB(0, 0, 0, 0, 0, 0);
        return new GhostSectionData(vertices, sections, fullBounds, atlasTexture);
    }

    /**
     * Treats the packed cell value as the neighbour mask passed to SliceRange, which clears the up
     * and down bits on the band edges. Any remaining bit whose neighbour key is in occupiedKeys is
     * then cleared as well.
     */
    private static long occludingNeighbours(
        final long cell, final int x, final int y, final int z,
        final SliceRange sliceRange, final LongSet occupiedKeys
    ) {
        long occluders = sliceRange.occludingNeighbours(cell, y);
        // With no occupied keys, the six neighbour lookups are skipped entirely.
        if (occupiedKeys.isEmpty()) {
            return occluders;
        }
        for (int bit = 0; bit < 6; bit++) {
            if ((occluders & (1L << bit)) == 0L) continue;
            // The offsets come from the NEIGHBOUR_D arrays at the same bit index, so bit 0 probes
            // x + 1 and bit 3 probes y - 1.
            final long neighbour = VoxelKey.pack(
                x + NEIGHBOUR_DX[bit], y + NEIGHBOUR_DY[bit], z + NEIGHBOUR_DZ[bit]);
            if (occupiedKeys.contains(neighbour)) {
                // The neighbour is skipped as occupied, so it no longer hides this face.
                occluders &= ~(1L << bit);
            }
        }
        return occluders;
    }

    private static long sectionKey(final int x, final int y, final int z) {
        // floorDiv keeps negative coordinates in the correct section: x = -1 maps to section -1,
        // not 0 as truncating division would give.
        return VoxelKey.pack(
            Math.floorDiv(x, GhostConstants.SECTION_SIZE),
            Math.floorDiv(y, GhostConstants.SECTION_SIZE),
            Math.floorDiv(z, GhostConstants.SECTION_SIZE));
    }

    /**
     * The inverse of sectionKey: the section index times SECTION_SIZE gives the lower corner, and
     * the box spans one section size on each axis.
     */
    private static AABB sectionBounds(final long sectionKey) {
        final int size = GhostConstants.SECTION_SIZE;
        final double sx = VoxelKey.unpackX(sectionKey) * (double) size;
        final double sy = VoxelKey.unpackY(sectionKey) * (double) size;
        final double sz = VoxelKey.unpackZ(sectionKey) * (double) size;
        return new AABB(sx, sy, sz, sx + size, sy + size, sz + size);
    }

    /** Fixed directional face shade, by direction bit (E, W, U, D, S, N). */
    private static float shadeFor(final int bit) {
        // Bits 0 and 1 (east and west) fall through to the default X shade.
        return switch (bit) {
            case 2 -> GhostConstants.SHADE_UP;
            case 3 -> GhostConstants.SHADE_DOWN;
            case 4, 5 -> GhostConstants.SHADE_Z;
            default -> GhostConstants.SHADE_X;
        };
    }

    /**
     * Rounds to the nearest byte value and caps it at 255; 0.5 becomes 128.
     */
    private static int colourByte(final float value) {
        return Math.min(255, (int) (value * 255.0F + 0.5F));
    }

    /**
     * Writes the quad's four vertices offset by the cell position and returns a cursor 96 bytes
     * further on.
     */
    private static int appendFace(
        final ByteBuffer out, int cursor,
        final int x, final int y, final int z,
        final BakedQuad quad, final int shade, final int alpha
    ) {
        for (int i = 0; i < 4; i++) {
            final Vector3fc position = quad.position(i);
            final long packedUv = quad.packedUV(i);
            out.putFloat(cursor, x + position.x());
            out.putFloat(cursor + 4, y + position.y());
            out.putFloat(cursor + 8, z + position.z());
            // UVs are unpacked from the quad's packed pair and stored as two floats.
            out.putFloat(cursor + 12, UVPair.unpackU(packedUv));
            out.putFloat(cursor + 16, UVPair.unpackV(packedUv));
            out.put(cursor + 20, (byte) shade);
            out.put(cursor + 21, (byte) shade);
            out.put(cursor + 22, (byte) shade);
            out.put(cursor + 23, (byte) alpha);
            cursor += BYTES_PER_VERTEX;
        }
        return cursor;
    }
}
