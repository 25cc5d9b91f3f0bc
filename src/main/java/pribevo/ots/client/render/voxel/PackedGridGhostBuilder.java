package pribevo.ots.client.render.voxel;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import pribevo.ots.client.render.GhostConstants;
import pribevo.ots.client.render.GhostSection;
import pribevo.ots.client.render.GhostSectionData;
import pribevo.ots.client.render.GridBounds;
import pribevo.ots.client.render.SliceRange;
import pribevo.ots.core.common.ColorRgb;
import pribevo.ots.core.common.VoxelKey;

import net.minecraft.world.phys.AABB;

/**
 * Builds the ghost of a packed grid (cell keys to values whose low bits are the neighbour bits):
 * one flat-coloured unit cube per cell, faces culled against the cardinal neighbours.
 */
public final class PackedGridGhostBuilder {
    /**
     * Each vertex is 24 bytes, as in BlockGhostBuilder: position (3 floats), UV (2 floats) and
     * RGBA (4 bytes).
     */
    private static final int BYTES_PER_VERTEX = 24;

    /**
     * Corner offsets of each face in neighbourhood bit order (EAST, WEST, UP, DOWN, SOUTH, NORTH),
     * four xyz corners per face, wound counter-clockwise as seen from outside the cube.
     */
    private static final int[][] FACE_CORNERS = {
        {1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1},
        {0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0},
        {0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0},
        {0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1},
        {0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1},
        {0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, 0},
    };
    /** UV per corner; the ghost draws with the white texture, so these only span it. */
    private static final float[] CORNER_U = {0.0F, 0.0F, 1.0F, 1.0F};
    private static final float[] CORNER_V = {0.0F, 1.0F, 1.0F, 0.0F};

    private PackedGridGhostBuilder() {
    }

    /** Colour of one cell face. */
    @FunctionalInterface
    public interface ColourFn {
        /**
         * @param cellValue the cell's packed value
         * @param faceBit   the face's neighbour bit (EAST, WEST, UP, DOWN, SOUTH, NORTH)
         * @return packed sRGB {@code 0xRRGGBB}
         */
        int rgb(long cellValue, int faceBit);
    }

    /**
     * @param alpha      opacity written into every vertex
     * @param sliceRange inclusive object-local Y band; cells outside it are left out
     */
    public static GhostSectionData build(
        final Long2LongOpenHashMap grid,
        final float alpha,
        final ColourFn colour,
        final SliceRange sliceRange
    ) {
        // Face count per section key. A missing key reads as 0, so addTo can start a section's
        // count from nothing.
        final Long2IntOpenHashMap sectionFaceCounts = new Long2IntOpenHashMap();
        long totalFaces = 0L;

        // As in BlockGhostBuilder, the first pass only counts faces per section, so the buffer is
        // sized exactly and each section gets a contiguous range.
        final LongIterator counting = grid.keySet().iterator();
        while (counting.hasNext()) {
            final long key = counting.nextLong();
            final int x = VoxelKey.unpackX(key);
            final int y = VoxelKey.unpackY(key);
            final int z = VoxelKey.unpackZ(key);
            if (!sliceRange.contains(y)) {
                continue;
            }
            // occluders keeps only six bits, so the face count is always between 0 and 6.
            final int faceCount = 6 - Long.bitCount(occluders(grid.get(key), y, sliceRange));
            if (faceCount == 0) {
                continue;
            }
            // Only sections with at least one face get an entry, so no empty section is laid out.
            sectionFaceCounts.addTo(sectionKey(x, y, z), faceCount);
            totalFaces += faceCount;
        }

        // Multiplying in long lets the size check see an overflow before the cast. For example,
        // 1000 faces take 1000 × 4 × 24 = 96,000 bytes.
        final long totalBytes = totalFaces * 4L * BYTES_PER_VERTEX;
        if (totalBytes > Integer.MAX_VALUE) {
            // All sections share one vertex buffer addressed by int offsets.
            throw new IllegalStateException("Ghost geometry too large for one vertex buffer: " + totalFaces + " faces.");
        }
        // Native byte order, as the floats are read straight from this buffer.
        final ByteBuffer vertices = ByteBuffer.allocateDirect((int) totalBytes).order(ByteOrder.nativeOrder());

        final List<GhostSection> sections = new ArrayList<>(sectionFaceCounts.size());
        // The next free byte offset in each section's range. The emitting pass advances it, and it
        // starts at the section's first vertex.
        final Long2IntOpenHashMap write = new Long2IntOpenHashMap(sectionFaceCounts.size());
        int firstVertex = 0;
        // Sections are laid out in this map's iteration order, one after another. The write
        // offsets must come from this same loop.
        for (final Long2IntMap.Entry entry : sectionFaceCounts.long2IntEntrySet()) {
            final int vertexCount = entry.getIntValue() * 4;
            sections.add(new GhostSection(sectionBounds(entry.getLongKey()), firstVertex, vertexCount));
            // Byte offset = first vertex × 24. A 10-face section takes 40 vertices, so the section
            // after it starts at vertex 40, byte 960.
            write.put(entry.getLongKey(), firstVertex * BYTES_PER_VERTEX);
            firstVertex += vertexCount;
        }

        // The same skip and cull checks as the counting pass, so each cursor ends exactly at the
        // end of its section's range.
        final int alphaByte = colourByte(alpha);
        final LongIterator emitting = grid.keySet().iterator();
        while (emitting.hasNext()) {
            final long key = emitting.nextLong();
            final int x = VoxelKey.unpackX(key);
            final int y = VoxelKey.unpackY(key);
            final int z = VoxelKey.unpackZ(key);
            if (!sliceRange.contains(y)) {
                continue;
            }
            final long cell = grid.get(key);
            final long occluders = occluders(cell, y, sliceRange);
            // 0x3F means all six faces are hidden. This matches the zero-face skip in the counting
            // pass, so such a cell has no write entry.
            if (occluders == 0x3FL) {
                continue;
            }
            final long sectionKey = sectionKey(x, y, z);
            // The key is present here, because the counting pass added this cell's section
            // whenever it had a face.
            int cursor = write.get(sectionKey);
            for (int bit = 0; bit < 6; bit++) {
                if ((occluders & (1L << bit)) != 0L) continue;
                cursor = appendFace(vertices, cursor, x, y, z, bit, colour.rgb(cell, bit), shadeFor(bit), alphaByte);
            }
            // Storing the advanced cursor lets the next cell of the same section continue right
            // after this one.
            write.put(sectionKey, cursor);
        }

        // The bounds cover the drawn cells only, like BlockGhostBuilder's; the renderer keeps the
        // full-grid box for the outline. No texture: the section renderer binds the white
        // texture, so the vertex colour shows.
        return new GhostSectionData(vertices, sections, GridBounds.compute(grid, sliceRange), null);
    }

    /** The cardinal neighbour bits that hide a face, with the faces cut open by the slice cleared. */
    private static long occluders(final long cell, final int y, final SliceRange sliceRange) {
        // Only the six cardinal bits count as occluders. Any higher bits of the value are ignored
        // here.
        return sliceRange.occludingNeighbours(cell, y) & 0x3FL;
    }

    private static long sectionKey(final int x, final int y, final int z) {
        final int size = GhostConstants.SECTION_SIZE;
        // floorDiv puts negative cells in the lower section. With a size of 16, x = -1 goes to
        // section -1, not 0.
        return VoxelKey.pack(Math.floorDiv(x, size), Math.floorDiv(y, size), Math.floorDiv(z, size));
    }

    private static AABB sectionBounds(final long sectionKey) {
        final int size = GhostConstants.SECTION_SIZE;
        final double sx = VoxelKey.unpackX(sectionKey) * (double) size;
        final double sy = VoxelKey.unpackY(sectionKey) * (double) size;
        final double sz = VoxelKey.unpackZ(sectionKey) * (double) size;
        // One section as a cube in cell units, from its corner to that corner plus the section
        // size.
        return new AABB(sx, sy, sz, sx + size, sy + size, sz + size);
    }

    /** Fixed directional face shade, by direction bit (E, W, U, D, S, N). */
    private static float shadeFor(final int bit) {
        // Bits 0 and 1 (east, west) fall to the default X shade.
        return switch (bit) {
            case 2 -> GhostConstants.SHADE_UP;
            case 3 -> GhostConstants.SHADE_DOWN;
            case 4, 5 -> GhostConstants.SHADE_Z;
            default -> GhostConstants.SHADE_X;
        };
    }

    private static int colourByte(final float value) {
        // Rounds to the nearest step, so 0.5 gives 128. Values above 1.0 are capped at 255.
        return Math.min(255, (int) (value * 255.0F + 0.5F));
    }

    private static int appendFace(
        final ByteBuffer out, int cursor,
        final int x, final int y, final int z, final int bit,
        final int rgb, final float shade, final int alpha
    ) {
        // The shade darkens the colour itself, since a flat colour has no texture to shade.
        final byte r = (byte) colourByte(ColorRgb.red(rgb) / 255.0F * shade);
        final byte g = (byte) colourByte(ColorRgb.green(rgb) / 255.0F * shade);
        final byte b = (byte) colourByte(ColorRgb.blue(rgb) / 255.0F * shade);
        final int[] corners = FACE_CORNERS[bit];
        for (int i = 0; i < 4; i++) {
            // Absolute puts leave the buffer's position alone. The layout is position at bytes
            // 0–11, UV at 12–19 and RGBA at 20–23.
            out.putFloat(cursor, x + corners[i * 3]);
            out.putFloat(cursor + 4, y + corners[i * 3 + 1]);
            out.putFloat(cursor + 8, z + corners[i * 3 + 2]);
            out.putFloat(cursor + 12, CORNER_U[i]);
            out.putFloat(cursor + 16, CORNER_V[i]);
            out.put(cursor + 20, r);
            out.put(cursor + 21, g);
            out.put(cursor + 22, b);
            // An alpha of 255 narrows to the byte 0xFF, which is read back as unsigned.
            out.put(cursor + 23, (byte) alpha);
            cursor += BYTES_PER_VERTEX;
        }
        // The cursor ends 96 bytes (4 × 24) past where it started.
        return cursor;
    }
}
