package pribevo.ots.client.render.splat;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import pribevo.ots.client.render.GhostConstants;
import pribevo.ots.client.render.GhostSection;
import pribevo.ots.client.render.GhostSectionData;
import pribevo.ots.core.common.VoxelKey;
import pribevo.ots.core.mask.SourceMask;
import pribevo.ots.core.mask.SourceMasks;
import pribevo.ots.core.splat.SplatCloud;

import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/**
 * Builds the splat ghost: one quad per splat, lying in the plane of the splat's two longest axes,
 * in the object's scaled local space (the renderer adds rotation, origin and position).
 */
public final class SplatGhostBuilder {
    /** Same 24-byte vertex as the section ghosts: position, UV, RGBA. */
    private static final int BYTES_PER_VERTEX = 24;
    /**
     * The quad reaches out to the disc cut-off, in standard deviations; beyond it the falloff is
     * under SPLAT_FALLOFF_CUTOFF and nothing would show.
     */
    private static final float DISC_RADIUS = (float) Math.sqrt(GhostConstants.SPLAT_DISC_RADIUS_SQUARED);
    /**
     * Half-size of the quad, in standard deviations along each axis.
     */
    private static final float QUAD_EXTENT = GhostConstants.SPLAT_SIGMA_EXTENT * DISC_RADIUS;
    /**
     * Corner signs along the major and second axis. The UV is the corner in units of
     * SPLAT_SIGMA_EXTENT standard deviations, so the splat pipeline cuts the disc where
     * u² + v² exceeds SPLAT_DISC_RADIUS_SQUARED.
     */
    private static final float[] CORNER_A = {-1.0F, -1.0F, 1.0F, 1.0F};
    private static final float[] CORNER_B = {-1.0F, 1.0F, 1.0F, -1.0F};
    /**
     * An upper bound on sweeps. The loop stops earlier once the off-diagonal terms are negligible.
     */
    private static final int JACOBI_SWEEPS = 12;

    private SplatGhostBuilder() {
    }

    /**
     * @param scale the object's scale, baked into positions and covariances
     * @param masks tested against the raw splat positions, as the splat voxeliser does
     */
    public static GhostSectionData build(final SplatCloud cloud, final Vector3f scale, final List<SourceMask> masks) {
        final boolean masked = SourceMasks.isActive(masks);
        final float[] positions = cloud.positions();
        final float[] covariances = cloud.covariances();
        final byte[] colours = cloud.colours();
        final int count = cloud.count();

        // The first pass works out each kept splat's corners and section, so the buffer is sized
        // exactly and each section gets a contiguous range.
        final float[] corners = new float[count * 12];
        final long[] sectionOf = new long[count];
        final boolean[] kept = new boolean[count];
        final Long2IntOpenHashMap sectionQuadCounts = new Long2IntOpenHashMap();
        final Long2ObjectOpenHashMap<double[]> sectionExtents = new Long2ObjectOpenHashMap<>();
        final double[] values = new double[3];
        final double[] vectors = new double[9];
        for (int n = 0; n < count; n++) {
            // Four colour bytes per splat, RGBA. & 0xFF reads them unsigned, so byte -1 is 255 and
            // gives opacity 1.0.
            final float opacity = (colours[n * 4 + 3] & 0xFF) / 255.0F;
            if (opacity < GhostConstants.SPLAT_MIN_OPACITY) {
                continue;
            }
            final float rawX = positions[n * 3];
            final float rawY = positions[n * 3 + 1];
            final float rawZ = positions[n * 3 + 2];
            // Masks see the raw, unscaled position. The corners below use scaled positions.
            if (masked && !SourceMasks.includes(masks, rawX, rawY, rawZ)) {
                continue;
            }
            if (!quadCorners(covariances, n * 6, scale, rawX * scale.x, rawY * scale.y, rawZ * scale.z,
                corners, n * 12, values, vectors)) {
                continue;
            }
            kept[n] = true;
            // The section comes from the scaled centre alone, so the quad's corners may fall
            // outside that cell.
            final long section = sectionKey(rawX * scale.x, rawY * scale.y, rawZ * scale.z);
            sectionOf[n] = section;
            // addTo starts a new section's count at 0.
            sectionQuadCounts.addTo(section, 1);
            final double[] extent = sectionExtents.computeIfAbsent(section, k -> new double[] {
                Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY});
            for (int c = 0; c < 4; c++) {
                for (int axis = 0; axis < 3; axis++) {
                    final float value = corners[n * 12 + c * 3 + axis];
                    extent[axis] = Math.min(extent[axis], value);
                    extent[axis + 3] = Math.max(extent[axis + 3], value);
                }
            }
        }

        final List<GhostSection> sections = new ArrayList<>(sectionQuadCounts.size());
        final Long2IntOpenHashMap write = new Long2IntOpenHashMap(sectionQuadCounts.size());
        int firstVertex = 0;
        // Zero starts leave a zero box at the origin when no splat is kept.
        double minX = 0;
        double minY = 0;
        double minZ = 0;
        double maxX = 0;
        double maxY = 0;
        double maxZ = 0;
        for (final Long2IntMap.Entry entry : sectionQuadCounts.long2IntEntrySet()) {
            // A quad reaches past its section's cell, so each section is bounded by its own
            // corners rather than by the cell.
            final double[] e = sectionExtents.get(entry.getLongKey());
            // The first section seeds the overall bounds, and later ones widen them.
            if (sections.isEmpty()) {
                minX = e[0];
                minY = e[1];
                minZ = e[2];
                maxX = e[3];
                maxY = e[4];
                maxZ = e[5];
            } else {
                minX = Math.min(minX, e[0]);
                minY = Math.min(minY, e[1]);
                minZ = Math.min(minZ, e[2]);
                maxX = Math.max(maxX, e[3]);
                maxY = Math.max(maxY, e[4]);
                maxZ = Math.max(maxZ, e[5]);
            }
            // Four vertices per quad.
            final int vertexCount = entry.getIntValue() * 4;
            sections.add(new GhostSection(new AABB(e[0], e[1], e[2], e[3], e[4], e[5]), firstVertex, vertexCount));
            // The byte offset of the section's next free vertex, starting at its first vertex.
            write.put(entry.getLongKey(), firstVertex * BYTES_PER_VERTEX);
            firstVertex += vertexCount;
        }

        // Sized exactly: the total vertex count times 24 bytes.
        final ByteBuffer vertices = ByteBuffer.allocateDirect(firstVertex * BYTES_PER_VERTEX).order(ByteOrder.nativeOrder());
        for (int n = 0; n < count; n++) {
            if (!kept[n]) {
                continue;
            }
            // Absolute puts leave the buffer position at 0, so the buffer reads from the start
            // with no flip.
            int cursor = write.get(sectionOf[n]);
            for (int c = 0; c < 4; c++) {
                vertices.putFloat(cursor, corners[n * 12 + c * 3]);
                vertices.putFloat(cursor + 4, corners[n * 12 + c * 3 + 1]);
                vertices.putFloat(cursor + 8, corners[n * 12 + c * 3 + 2]);
                // UV is the corner sign times DISC_RADIUS, so the corners sit at u² + v² = 2 ×
                // SPLAT_DISC_RADIUS_SQUARED, outside the disc.
                vertices.putFloat(cursor + 12, CORNER_A[c] * DISC_RADIUS);
                vertices.putFloat(cursor + 16, CORNER_B[c] * DISC_RADIUS);
                vertices.put(cursor + 20, colours[n * 4]);
                vertices.put(cursor + 21, colours[n * 4 + 1]);
                vertices.put(cursor + 22, colours[n * 4 + 2]);
                vertices.put(cursor + 23, colours[n * 4 + 3]);
                cursor += BYTES_PER_VERTEX;
            }
            // Advancing the cursor lets the next splat of this section follow directly after this
            // one.
            write.put(sectionOf[n], cursor);
        }

        return new GhostSectionData(vertices, sections, new AABB(minX, minY, minZ, maxX, maxY, maxZ), null);
    }

    /**
     * Writes the four corners of one splat's quad. Returns false for a covariance with no
     * positive spread (or NaN), which draws nothing.
     */
    private static boolean quadCorners(
        final float[] covariances, final int offset, final Vector3f scale,
        final float x, final float y, final float z,
        final float[] out, final int outOffset, final double[] values, final double[] vectors
    ) {
        // Scaling the splat by S turns its covariance into S * C * S.
        final double[] c = {
            covariances[offset] * scale.x * scale.x,
            covariances[offset + 1] * scale.x * scale.y,
            covariances[offset + 2] * scale.x * scale.z,
            covariances[offset + 3] * scale.y * scale.y,
            covariances[offset + 4] * scale.y * scale.z,
            covariances[offset + 5] * scale.z * scale.z,
        };
        // Covariance layout per splat: xx, xy, xz, yy, yz, zz, six floats from offset.
        eigen(c, values, vectors);
        // The quad spans the two longest axes; the shortest is the splat's thickness and is left
        // out.
        int major = 0;
        for (int i = 1; i < 3; i++) {
            if (values[i] > values[major]) major = i;
        }
        // second starts at any index other than major. For values (4, 1, 9), major is 2 and second
        // is 0.
        int second = major == 0 ? 1 : 0;
        for (int i = 0; i < 3; i++) {
            if (i != major && values[i] > values[second]) second = i;
        }
        final double majorRadius = Math.sqrt(values[major]);
        // The negated test also rejects NaN and zero.
        if (!(majorRadius > 0.0) || Double.isInfinite(majorRadius)) {
            return false;
        }
        // A needle-thin splat is widened so it still shows as a sliver rather than a line.
        final double secondRadius = Math.max(Math.sqrt(Math.max(values[second], 0.0)),
            GhostConstants.SPLAT_MIN_AXIS_RATIO * majorRadius);
        for (int corner = 0; corner < 4; corner++) {
            final double a = CORNER_A[corner] * QUAD_EXTENT * majorRadius;
            final double b = CORNER_B[corner] * QUAD_EXTENT * secondRadius;
            // Eigenvectors are the columns of the vector matrix.
            out[outOffset + corner * 3] = (float) (x + a * vectors[major] + b * vectors[second]);
            out[outOffset + corner * 3 + 1] = (float) (y + a * vectors[3 + major] + b * vectors[3 + second]);
            out[outOffset + corner * 3 + 2] = (float) (z + a * vectors[6 + major] + b * vectors[6 + second]);
        }
        return true;
    }

    /**
     * Eigen-decomposes a symmetric 3x3 matrix given as its upper triangle (xx, xy, xz, yy, yz, zz)
     * by cyclic Jacobi rotations. The eigenvalues land in {@code values}, the unit eigenvectors
     * in the columns of the row-major {@code vectors}.
     */
    private static void eigen(final double[] upper, final double[] values, final double[] vectors) {
        // The full symmetric matrix is rebuilt from its upper triangle.
        final double[][] a = {
            {upper[0], upper[1], upper[2]},
            {upper[1], upper[3], upper[4]},
            {upper[2], upper[4], upper[5]},
        };
        final double[][] v = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
        for (int sweep = 0; sweep < JACOBI_SWEEPS; sweep++) {
            final double off = a[0][1] * a[0][1] + a[0][2] * a[0][2] + a[1][2] * a[1][2];
            final double diagonal = a[0][0] * a[0][0] + a[1][1] * a[1][1] + a[2][2] * a[2][2];
            // Stops once the off-diagonal sum of squares is negligible next to the diagonal's.
            if (off <= 1.0e-24 * diagonal || off == 0.0) {
                break;
            }
            // Visits the pairs (0,1), (0,2) and (1,2) in each sweep.
            for (int p = 0; p < 2; p++) {
                for (int q = p + 1; q < 3; q++) {
                    rotate(a, v, p, q);
                }
            }
        }
        for (int i = 0; i < 3; i++) {
            values[i] = a[i][i];
            for (int j = 0; j < 3; j++) {
                vectors[i * 3 + j] = v[i][j];
            }
        }
    }

    /** One Jacobi rotation that zeroes a[p][q], applied to the matrix and the accumulated vectors. */
    private static void rotate(final double[][] a, final double[][] v, final int p, final int q) {
        final double apq = a[p][q];
        if (apq == 0.0) {
            return;
        }
        final double theta = (a[q][q] - a[p][p]) / (2.0 * apq);
        // The smaller root keeps the rotation angle under 45 degrees, which keeps it stable.
        final double t = (theta >= 0.0 ? 1.0 : -1.0) / (Math.abs(theta) + Math.sqrt(theta * theta + 1.0));
        final double cos = 1.0 / Math.sqrt(t * t + 1.0);
        final double sin = t * cos;
        a[p][p] -= t * apq;
        a[q][q] += t * apq;
        a[p][q] = 0.0;
        a[q][p] = 0.0;
        // The remaining index, e.g. p = 0 and q = 1 give r = 2.
        final int r = 3 - p - q;
        final double arp = a[r][p];
        final double arq = a[r][q];
        // Both mirrored entries are written, so the matrix stays symmetric.
        a[r][p] = a[p][r] = cos * arp - sin * arq;
        a[r][q] = a[q][r] = sin * arp + cos * arq;
        for (int i = 0; i < 3; i++) {
            final double vip = v[i][p];
            final double viq = v[i][q];
            // Each rotation is applied to the columns of v, which end as the eigenvectors.
            v[i][p] = cos * vip - sin * viq;
            v[i][q] = sin * vip + cos * viq;
        }
    }

    private static long sectionKey(final float x, final float y, final float z) {
        final int size = GhostConstants.SPLAT_SECTION_SIZE;
        // Floor, not truncation, so negatives go to the lower cell: with a size of 16, x = -1 is
        // in section -1, not 0.
        return VoxelKey.pack((int) Math.floor(x / size), (int) Math.floor(y / size), (int) Math.floor(z / size));
    }
}
