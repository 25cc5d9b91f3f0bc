/*
 * Turns a triangle mesh into a voxel map by rasterising each triangle and writing coloured cells
 * through a VoxelBlender. The public entry points differ only in the per-triangle routine they
 * hand to rasteriseMesh. That method prepares the source once and splits its triangles into
 * chunks. It runs a single chunk sequentially, or gives every chunk its own partial mesh and
 * blender in parallel and then merges them in chunk order. Each chunk is shaded by the coloured or
 * textured path, which builds a per-triangle ColourGenerator and calls beginTriangle before
 * handing the vertices to the rasteriser. The blender that feeds the final mesh is flushed after
 * its last write, and neighbour masks are recalculated only once every cell is in place.
 */
package pribevo.ots.core.voxel;

import it.unimi.dsi.fastutil.longs.Long2LongMap;

import java.util.List;

import pribevo.ots.core.common.ColorRgb;
import pribevo.ots.core.common.Neighbourhood;
import pribevo.ots.core.common.OtsTransform;
import pribevo.ots.core.common.ParallelFor;
import pribevo.ots.core.mask.SourceMask;
import pribevo.ots.core.mask.SourceMasks;
import pribevo.ots.core.mesh.ColouredPrimitive;
import pribevo.ots.core.mesh.MeshTexture;
import pribevo.ots.core.mesh.OtsMesh;
import pribevo.ots.core.mesh.TextureSampling;
import pribevo.ots.core.mesh.TextureSat;
import pribevo.ots.core.mesh.TexturedPrimitive;

import org.joml.Vector3f;

/**
 * Converts an {@link OtsMesh} into a {@link VoxelMesh}.
 *
 * <p>Every triangle is rasterised and shaded, and overlapping writes are resolved using the configured
 * {@link VoxelBlendMode}. There are two rasterisation algorithms ({@link VoxeliseAlgorithm}):
 * <ul>
 *   <li>{@link VoxeliseAlgorithm#RASTERISE} (triplane rasterisation) - three axis-aligned projections, each writing
 *       one depth sample per covered cell.</li>
 *   <li>{@link VoxeliseAlgorithm#RAYCAST} (triplane raycasting) - slices the triangle with integer planes along each
 *       axis and draws the resulting segments.</li>
 * </ul>
 *
 * <p>Textured triangles are shaded from their texture, using an area sample ({@link TextureSat}) for minified
 * triangles when one is available and the texture's filtered sample otherwise.
 */
public final class Voxeliser {

    // Number of triangles rasterised per chunk; chunks are processed in parallel.
    private static final int TRIANGLES_PER_CHUNK = 4096;

    /**
     * All members are static, so the private constructor keeps the class from being instantiated.
     */
    private Voxeliser() {
    }

    /**
     * Voxelise with the given settings and no source-coordinate masks. Neighbour masks are computed once on the
     * final mesh.
     *
     * @param mesh       source mesh
     * @param transform  transform applied to every vertex
     * @param settings   algorithm, blend mode and normal bias
     * @param neighbourhoodCalculations which neighbour masks to compute
     * @return voxelised mesh
     */
    public static VoxelMesh voxelise(
            final OtsMesh mesh,
            final OtsTransform transform,
            final VoxeliseSettings settings,
            final Neighbourhood.Calculations neighbourhoodCalculations
    ) {
        // Delegates with an empty, immutable mask list; the masked overload does the algorithm
        // dispatch.
        return voxelise(mesh, transform, settings, List.of(), neighbourhoodCalculations);
    }

    /**
     * Voxelise with the given settings.
     * @param mesh       source mesh
     * @param transform  transform applied to every vertex
     * @param settings   algorithm, blend mode and normal bias
     * @param masks      source-coordinate drop masks
     * @param neighbourhoodCalculations which neighbour masks to compute
     * @return voxelised mesh
     */
    public static VoxelMesh voxelise(
            final OtsMesh mesh,
            final OtsTransform transform,
            final VoxeliseSettings settings,
            final List<SourceMask> masks,
            final Neighbourhood.Calculations neighbourhoodCalculations
    ) {
        // A switch expression over an enum must be exhaustive, so adding a VoxeliseAlgorithm
        // constant will not compile until it is handled here and in voxeliseInChunksOf.
        return switch (settings.algorithm()) {
            case RASTERISE -> triplaneRasteriseMesh(mesh, transform, settings, masks, neighbourhoodCalculations);
            case RAYCAST -> triplaneRaycastMesh(mesh, transform, settings, masks, neighbourhoodCalculations);
        };
    }

    /**
     * Triplane-rasterisation voxelisation. Rasterises triangles in the XZ, XY and YZ planes.
     * @param mesh       source mesh
     * @param transform  transform applied to every vertex
     * @param settings   blend mode, normal bias
     * @param masks      source-coordinate drop masks
     * @param neighbourhoodCalculations which neighbour masks to compute
     * @return voxelised mesh
     */
    public static VoxelMesh triplaneRasteriseMesh(
            final OtsMesh mesh,
            final OtsTransform transform,
            final VoxeliseSettings settings,
            final List<SourceMask> masks,
            final Neighbourhood.Calculations neighbourhoodCalculations
    ) {
        // Both algorithm entry points share rasteriseMesh and differ only in the method reference
        // passed as the TriRasteriser.
        return rasteriseMesh(mesh, transform, settings, masks, neighbourhoodCalculations, Voxeliser::triplaneRasteriseTri, TRIANGLES_PER_CHUNK);
    }

    /**
     * Triplane-raycasting voxelisation.
     * @param mesh       source mesh
     * @param transform  transform applied to every vertex
     * @param settings   blend mode, normal bias
     * @param masks      source-coordinate drop masks
     * @param neighbourhoodCalculations which neighbour masks to compute
     * @return voxelised mesh
     */
    public static VoxelMesh triplaneRaycastMesh(
            final OtsMesh mesh,
            final OtsTransform transform,
            final VoxeliseSettings settings,
            final List<SourceMask> masks,
            final Neighbourhood.Calculations neighbourhoodCalculations
    ) {
        return rasteriseMesh(mesh, transform, settings, masks, neighbourhoodCalculations, Voxeliser::triplaneRaycastTri, TRIANGLES_PER_CHUNK);
    }

    /**
     * Package-private seam exposing the chunk size. Applies no source-coordinate masks.
     */
    static VoxelMesh voxeliseInChunksOf(
            final int trianglesPerChunk,
            final OtsMesh mesh,
            final OtsTransform transform,
            final VoxeliseSettings settings,
            final Neighbourhood.Calculations neighbourhoodCalculations
    ) {
        // Picks the same per-triangle routine that voxelise would. A small trianglesPerChunk
        // yields several chunks and so drives rasteriseMesh into its parallel branch.
        final TriRasteriser rasteriser = switch (settings.algorithm()) {
            case RASTERISE -> Voxeliser::triplaneRasteriseTri;
            case RAYCAST -> Voxeliser::triplaneRaycastTri;
        };
        return rasteriseMesh(mesh, transform, settings, List.of(), neighbourhoodCalculations, rasteriser, trianglesPerChunk);
    }

    private static VoxelMesh rasteriseMesh(
            final OtsMesh mesh,
            final OtsTransform transform,
            final VoxeliseSettings settings,
            final List<SourceMask> masks,
            final Neighbourhood.Calculations neighbourhoodCalculations,
            final TriRasteriser rasteriser,
            final int trianglesPerChunk
    ) {
        // The mesh is created with no neighbour calculations; the requested ones are applied once,
        // at the end, through recalculateNeighbour.
        final VoxelMesh voxelMesh = new VoxelMesh(Neighbourhood.Calculations.NONE);
        // The prepared source supplies the transformed positions, textures and area tables for
        // every chunk. plan cuts the triangle ranges into chunks of at most trianglesPerChunk
        // triangles.
        final VoxeliseSource source = VoxeliseSource.prepare(mesh, transform, settings);
        final List<VoxeliseSource.Chunk> chunks = source.plan(trianglesPerChunk);

        // With zero or one chunk, a single blender writes straight into the result mesh and no
        // parallel work is started. An empty plan still reaches flush and the neighbour step.
        if (chunks.size() <= 1) {
            final VoxelBlender blender = new VoxelBlender(voxelMesh, settings.blendMode());
            for (final VoxeliseSource.Chunk chunk : chunks) {
                rasteriseChunk(chunk, source, settings, masks, blender, rasteriser);
            }
            // The blender buffers cells (see bufferedCells), so flush must follow the last
            // triangle or buffered cells would not reach voxelMesh.
            blender.flush();
        } else {
            rasteriseChunksInParallel(chunks, source, settings, masks, voxelMesh, rasteriser);
        }
        // Runs after every write, on either branch, so the masks reflect final occupancy.
        voxelMesh.recalculateNeighbour(neighbourhoodCalculations);
        return voxelMesh;
    }

    private static void rasteriseChunksInParallel(
            final List<VoxeliseSource.Chunk> chunks,
            final VoxeliseSource source,
            final VoxeliseSettings settings,
            final List<SourceMask> masks,
            final VoxelMesh voxelMesh,
            final TriRasteriser rasteriser
    ) {
        // Both arrays are indexed by chunk index. Each parallel task fills only its own slot, and
        // the merges below walk the slots in plan order rather than completion order.
        final VoxelMesh[] partialMeshes = new VoxelMesh[chunks.size()];
        final VoxelBlender[] partialBlenders = new VoxelBlender[chunks.size()];

        // Every task builds a private mesh and blender, so the tasks share only the source,
        // settings and masks, which they read.
        ParallelFor.range(chunks.size(), 1, idx -> {
            final VoxelMesh partialMesh = new VoxelMesh(Neighbourhood.Calculations.NONE);
            final VoxelBlender partialBlender = new VoxelBlender(partialMesh, settings.blendMode());
            // Partial blenders are not flushed here. The REPLACE branch reads partialMesh voxels
            // directly, and the other modes hand the buffered cells over with mergeInto.
            rasteriseChunk(chunks.get(idx), source, settings, masks, partialBlender, rasteriser);
            partialMeshes[idx] = partialMesh;
            partialBlenders[idx] = partialBlender;
        });

        // REPLACE resolves overlaps by plain put, so a cell written by several chunks keeps the
        // value from the highest chunk index.
        if (settings.blendMode() == VoxelBlendMode.REPLACE) {
            // The capacity is an upper bound because shared cells are counted once per chunk. For
            // example, partial sizes 3000 and 2000 reserve 5000 even when 500 cells overlap.
            int upperBound = 0;
            for (final VoxelMesh partialMesh : partialMeshes) {
                upperBound += partialMesh.voxels().size();
            }
            voxelMesh.voxels().ensureCapacity(upperBound);

            for (final VoxelMesh partialMesh : partialMeshes) {
                // Keys and values are copied unchanged; only the map they land in differs.
                for (final Long2LongMap.Entry entry : partialMesh.voxels().long2LongEntrySet()) {
                    voxelMesh.voxels().put(entry.getLongKey(), entry.getLongValue());
                }
            }
            return;
        }

        // Non-replace modes merge through one blender sized from the total buffered cells, so
        // mergeInto combines overlapping cells under the blend mode before the single flush writes
        // voxelMesh.
        int upperBound = 0;
        for (final VoxelBlender partialBlender : partialBlenders) {
            upperBound += partialBlender.bufferedCells();
        }
        final VoxelBlender merged = new VoxelBlender(voxelMesh, settings.blendMode(), upperBound);
        for (final VoxelBlender partialBlender : partialBlenders) {
            partialBlender.mergeInto(merged);
        }
        merged.flush();
    }

    private static void rasteriseChunk(
            final VoxeliseSource.Chunk chunk,
            final VoxeliseSource source,
            final VoxeliseSettings settings,
            final List<SourceMask> masks,
            final VoxelBlender blender,
            final TriRasteriser rasteriser
    ) {
        // Each chunk covers triangles of a single primitive, so the branch is taken once per
        // chunk, not per triangle.
        if (chunk.textured()) {
            voxeliseTexturedTriangles(chunk, source, settings, masks, blender, rasteriser);
        } else {
            voxeliseColouredTriangles(chunk, source, settings, masks, blender, rasteriser);
        }
    }

    private static void voxeliseColouredTriangles(
            final VoxeliseSource.Chunk chunk,
            final VoxeliseSource source,
            final VoxeliseSettings settings,
            final List<SourceMask> masks,
            final VoxelBlender blender,
            final TriRasteriser rasteriser
    ) {
        // The mask check runs on primitive.positions(), the untransformed source positions, while
        // rasterisation uses the transformed array of the same vertex indices.
        final boolean masked = SourceMasks.isActive(masks);
        final ColouredPrimitive primitive = source.colouredPrimitive(chunk.primitive());
        final Vector3f[] transformed = source.colouredPositions(chunk.primitive());
        // Triangles are consecutive index triples over [fromTriangle, toTriangle); for example,
        // triangle 5 reads indices 15, 16 and 17.
        for (int tri = chunk.fromTriangle(); tri < chunk.toTriangle(); tri++) {
            final int i0 = primitive.indices()[tri * 3];
            final int i1 = primitive.indices()[tri * 3 + 1];
            final int i2 = primitive.indices()[tri * 3 + 2];
            if (masked && !SourceMasks.includesTriangle(masks, primitive.positions(), i0, i1, i2)) {
                continue;
            }

            // The bias is applied after the transform, so it is measured in voxel-space units.
            final Vector3f[] biased = biasedTriangle(transformed[i0], transformed[i1], transformed[i2], settings.normalBias());
            final Vector3f p0 = biased[0];
            final Vector3f p1 = biased[1];
            final Vector3f p2 = biased[2];

            // A solid primitive needs no interpolator. Its triangles are rasterised even when
            // create would return null, whereas vertex-coloured ones are then skipped.
            if (primitive.isSolid()) {
                final int solid = primitive.solidColour();
                // Marks where this triangle's writes begin; it must come before the rasteriser's
                // first write.
                blender.beginTriangle();
                rasteriser.rasterise(blender, p0, p1, p2, (x, y, z) -> solid);
            } else {
                // Colours are three floats per vertex, read at index i * 3.
                final Vector3f c0 = vertexColour(primitive.colours(), i0);
                final Vector3f c1 = vertexColour(primitive.colours(), i1);
                final Vector3f c2 = vertexColour(primitive.colours(), i2);

                final TriangleInterpolator interpolator = TriangleInterpolator.create(p0, p1, p2);
                // When create returns null, the triangle is skipped without writing any voxel.
                if (interpolator == null) {
                    continue;
                }

                blender.beginTriangle();
                rasteriser.rasterise(blender, p0, p1, p2, (x, y, z) -> {
                    // Each voxel's colour is the barycentric blend of the three vertex colours.
                    // For example, weights (0.5, 0.5, 0) between red (1, 0, 0) and blue (0, 0, 1)
                    // give (0.5, 0, 0.5) before packing.
                    final Vector3f w = interpolator.weightsAt(x, y, z);
                    final float r = c0.x * w.x + c1.x * w.y + c2.x * w.z;
                    final float g = c0.y * w.x + c1.y * w.y + c2.y * w.z;
                    final float b = c0.z * w.x + c1.z * w.y + c2.z * w.z;
                    return ColorRgb.packFloat01(r, g, b);
                });
            }
        }
    }

    private static void voxeliseTexturedTriangles(
            final VoxeliseSource.Chunk chunk,
            final VoxeliseSource source,
            final VoxeliseSettings settings,
            final List<SourceMask> masks,
            final VoxelBlender blender,
            final TriRasteriser rasteriser
    ) {
        final boolean masked = SourceMasks.isActive(masks);
        final TexturedPrimitive primitive = source.texturedPrimitive(chunk.primitive());
        final Vector3f[] transformed = source.texturedPositions(chunk.primitive());
        final MeshTexture texture = source.texture(primitive.textureIndex());
        // The area table may be null for a texture; areaSample below then stays false and every
        // voxel uses the filtered sample.
        final TextureSat sat = source.sat(primitive.textureIndex());

        for (int tri = chunk.fromTriangle(); tri < chunk.toTriangle(); tri++) {
            final int i0 = primitive.indices()[tri * 3];
            final int i1 = primitive.indices()[tri * 3 + 1];
            final int i2 = primitive.indices()[tri * 3 + 2];
            if (masked && !SourceMasks.includesTriangle(masks, primitive.positions(), i0, i1, i2)) {
                continue;
            }

            final Vector3f[] biased = biasedTriangle(transformed[i0], transformed[i1], transformed[i2], settings.normalBias());
            final Vector3f p0 = biased[0];
            final Vector3f p1 = biased[1];
            final Vector3f p2 = biased[2];

            // Texture coordinates are two floats per vertex, read at index i * 2.
            final float[] uv0 = vertexUv(primitive.texcoords(), i0);
            final float[] uv1 = vertexUv(primitive.texcoords(), i1);
            final float[] uv2 = vertexUv(primitive.texcoords(), i2);

            final TriangleInterpolator interpolator = TriangleInterpolator.create(p0, p1, p2);
            if (interpolator == null) {
                continue;
            }

            // UV half extents are computed once per triangle, so the minification test and the
            // filter choice apply to all of its voxels.
            final float[] extents = interpolator.uvHalfExtents(uv0[0], uv0[1], uv1[0], uv1[1], uv2[0], uv2[1]);
            final float halfDu = extents[0];
            final float halfDv = extents[1];
            // The area sample is used only when a table exists and the triangle is minified.
            final boolean areaSample = sat != null && texture.isMinified(halfDu, halfDv);
            final TextureSampling filter = texture.filterFor(halfDu, halfDv);

            // Clamp interpolated UVs into the triangle's UV bounding box, inset by half a texel along each axis so
            // barycentric error at the triangle's borders cannot drift the sample into a neighbouring region of the
            // texture.
            final float[] uvBounds = insetUvBounds(uv0, uv1, uv2, texture);
            blender.beginTriangle();
            rasteriser.rasterise(blender, p0, p1, p2, (x, y, z) -> {
                final Vector3f w = interpolator.weightsAt(x, y, z);
                // Interpolated UVs are clamped per axis into the inset bounds; clampToRange falls
                // back to the midpoint when the bounds cross.
                final float u = clampToRange(uv0[0] * w.x + uv1[0] * w.y + uv2[0] * w.z, uvBounds[0], uvBounds[1]);
                final float v = clampToRange(uv0[1] * w.x + uv1[1] * w.y + uv2[1] * w.z, uvBounds[2], uvBounds[3]);
                return areaSample
                        ? sat.sampleArea(u, v, halfDu, halfDv)
                        : texture.sample(u, v, filter);
            });
        }
    }

    /**
     * Allocates a fresh vector per vertex per triangle; each lambda captures these values.
     */
    private static Vector3f vertexColour(final float[] colours, final int i) {
        final int base = i * 3;
        return new Vector3f(colours[base], colours[base + 1], colours[base + 2]);
    }

    private static float[] vertexUv(final float[] texcoords, final int i) {
        final int base = i * 2;
        return new float[]{texcoords[base], texcoords[base + 1]};
    }

    /**
     * Integer Bresenham line for shallow slopes (|dy| < |dx|) with x0 <= x1, producing one point
     * per x. For (0,0) to (4,1), d starts at -2 and the points are (0,0), (1,0), (2,0), (3,1),
     * (4,1), both ends included.
     */
    private static void plotLineLow(final int x0, final int y0, final int x1, final int y1, final PointConsumer f) {
        int dx = x1 - x0;
        int dy = y1 - y0;
        int yi = 1;
        if (dy < 0) {
            yi = -1;
            dy = -dy;
        }
        int d = 2 * dy - dx;
        int y = y0;

        for (int x = x0; x <= x1; x++) {
            f.accept(x, y);
            if (d > 0) {
                y += yi;
                d += 2 * (dy - dx);
            } else {
                d += 2 * dy;
            }
        }
    }

    /**
     * Steep counterpart of plotLineLow with the axes swapped: requires y0 <= y1 and produces one
     * point per y.
     */
    private static void plotLineHigh(final int x0, final int y0, final int x1, final int y1, final PointConsumer f) {
        int dx = x1 - x0;
        int dy = y1 - y0;
        int xi = 1;
        if (dx < 0) {
            xi = -1;
            dx = -dx;
        }
        int d = 2 * dx - dy;
        int x = x0;

        for (int y = y0; y <= y1; y++) {
            f.accept(x, y);
            if (d > 0) {
                x += xi;
                d += 2 * (dx - dy);
            } else {
                d += 2 * dx;
            }
        }
    }

    /**
     * Chooses the variant by slope and swaps the ends so the loop always ascends. A 45-degree line
     * goes to plotLineHigh, and a single point (equal ends) plots once.
     */
    private static void plotLine(final int x0, final int y0, final int x1, final int y1, final PointConsumer f) {
        if (Math.abs(y1 - y0) < Math.abs(x1 - x0)) {
            if (x0 > x1) {
                plotLineLow(x1, y1, x0, y0, f);
            } else {
                plotLineLow(x0, y0, x1, y1, f);
            }
        } else {
            if (y0 > y1) {
                plotLineHigh(x1, y1, x0, y0, f);
            } else {
                plotLineHigh(x0, y0, x1, y1, f);
            }
        }
    }

    /**
     * Intersects the plane axis == plane with the triangle's edges, each given as a start vertex
     * plus edge vector. An edge yields a point only when its parameter t lies in [0, 1]. Edges
     * parallel to the plane (zero component) are skipped, and non-finite t is rejected.
     */
    private static Vector3f[] intersectionFast(
            final Vector3f edge0,
            final Vector3f edge1,
            final Vector3f edge2,
            final Vector3f v0,
            final Vector3f v1,
            final Vector3f v2,
            final float plane,
            final AxisExtractor axis
    ) {
        Vector3f outA = null;
        Vector3f outB = null;

        // Example: for vertices (0,0,0), (2,0,0), (0,2,0) and plane x = 1, edge0 gives t = 0.5 at
        // (1,0,0) and edge1 gives t = 0.5 at (1,1,0). The third edge is then not tried.
        final float e0 = axis.get(edge0);
        if (e0 != 0.0f) {
            final float t0 = (plane - axis.get(v0)) / e0;
            if (Float.isFinite(t0) && t0 >= 0.0f && t0 <= 1.0f) {
                outA = Vec3Ops.add(v0, Vec3Ops.scale(edge0, t0));
            }
        }

        final float e1 = axis.get(edge1);
        if (e1 != 0.0f) {
            final float t1 = (plane - axis.get(v1)) / e1;
            if (Float.isFinite(t1) && t1 >= 0.0f && t1 <= 1.0f) {
                final Vector3f p = Vec3Ops.add(v1, Vec3Ops.scale(edge1, t1));
                if (outA == null) {
                    outA = p;
                } else {
                    outB = p;
                }
            }
        }

        // The third edge is tried when fewer than two distinct crossings have been found: a plane
        // through the second vertex gets that vertex from both edges above. If the third edge
        // misses too, the result is a one-point segment.
        if (outB == null || outB.equals(outA)) {
            final float e2 = axis.get(edge2);
            if (e2 != 0.0f) {
                final float t2 = (plane - axis.get(v2)) / e2;
                if (Float.isFinite(t2) && t2 >= 0.0f && t2 <= 1.0f) {
                    outB = Vec3Ops.add(v2, Vec3Ops.scale(edge2, t2));
                }
            }
        }

        // Returns null when fewer than two crossings were found, which tells the caller to skip
        // this plane.
        return outA != null && outB != null ? new Vector3f[]{outA, outB} : null;
    }

    /**
     * Slices the triangle with every integer plane on each axis and draws each slice as a 2D line
     * in the other two axes. The cast truncates toward zero, and with the +1 on the maximum, every
     * integer plane in the triangle's span is visited. Planes outside the span return null.
     */
    private static void triplaneRaycastTri(
            final VoxelBlender blender,
            final Vector3f v0,
            final Vector3f v1,
            final Vector3f v2,
            final ColourGenerator generateColour
    ) {
        final int minX = (int) Math.min(v0.x, Math.min(v1.x, v2.x));
        final int minY = (int) Math.min(v0.y, Math.min(v1.y, v2.y));
        final int minZ = (int) Math.min(v0.z, Math.min(v1.z, v2.z));

        final int maxX = (int) Math.max(v0.x, Math.max(v1.x, v2.x)) + 1;
        final int maxY = (int) Math.max(v0.y, Math.max(v1.y, v2.y)) + 1;
        final int maxZ = (int) Math.max(v0.z, Math.max(v1.z, v2.z)) + 1;

        // Edge vectors run v0 to v1, v1 to v2 and v2 to v0, matching the start vertices
        // intersectionFast pairs them with.
        final Vector3f edge0 = Vec3Ops.sub(v1, v0);
        final Vector3f edge1 = Vec3Ops.sub(v2, v1);
        final Vector3f edge2 = Vec3Ops.sub(v0, v2);

        for (int x = minX; x <= maxX; x++) {
            // The segment endpoints are rounded to the nearest cell in the two remaining axes.
            // Those axes are taken cyclically (y,z for x; z,x for y; x,y for z), and each lambda
            // maps the 2D point back to x, y, z.
            final Vector3f[] segment = intersectionFast(edge0, edge1, edge2, v0, v1, v2, x, vec -> vec.x);
            if (segment == null) {
                continue;
            }
            final int y0r = Vec3Ops.roundToInt(segment[0].y);
            final int z0r = Vec3Ops.roundToInt(segment[0].z);
            final int y1r = Vec3Ops.roundToInt(segment[1].y);
            final int z1r = Vec3Ops.roundToInt(segment[1].z);
            // The loop variable changes on each pass, so a lambda cannot capture it; this final
            // copy can.
            final int fx = x;
            plotLine(y0r, z0r, y1r, z1r, (y, z) -> blender.write(fx, y, z, generateColour.colourAt(fx, y, z)));
        }

        for (int y = minY; y <= maxY; y++) {
            final Vector3f[] segment = intersectionFast(edge0, edge1, edge2, v0, v1, v2, y, vec -> vec.y);
            if (segment == null) {
                continue;
            }
            final int z0r = Vec3Ops.roundToInt(segment[0].z);
            final int x0r = Vec3Ops.roundToInt(segment[0].x);
            final int z1r = Vec3Ops.roundToInt(segment[1].z);
            final int x1r = Vec3Ops.roundToInt(segment[1].x);
            final int fy = y;
            plotLine(z0r, x0r, z1r, x1r, (z, x) -> blender.write(x, fy, z, generateColour.colourAt(x, fy, z)));
        }

        for (int z = minZ; z <= maxZ; z++) {
            final Vector3f[] segment = intersectionFast(edge0, edge1, edge2, v0, v1, v2, z, vec -> vec.z);
            if (segment == null) {
                continue;
            }
            final int x0r = Vec3Ops.roundToInt(segment[0].x);
            final int y0r = Vec3Ops.roundToInt(segment[0].y);
            final int x1r = Vec3Ops.roundToInt(segment[1].x);
            final int y1r = Vec3Ops.roundToInt(segment[1].y);
            final int fz = z;
            plotLine(x0r, y0r, x1r, y1r, (x, y) -> blender.write(x, y, fz, generateColour.colourAt(x, y, fz)));
        }
    }

    /**
     * For each axis-aligned projection, every integer cell in the bounding rectangle is tested
     * with 2D barycentric weights. A covered cell gets one voxel, whose depth on the third axis is
     * the interpolated vertex depth, rounded.
     */
    private static void triplaneRasteriseTri(
            final VoxelBlender blender,
            final Vector3f v0,
            final Vector3f v1,
            final Vector3f v2,
            final ColourGenerator generateColour
    ) {
        // Twice the float ulp of 1 (about 2.4e-7) lets cells on an edge, where a weight can round
        // slightly below zero, still count as covered.
        final float epsilon = 2.0f * Math.ulp(1.0f);

        // Unlike the raycast path, bounds use floor and ceil, so every integer cell inside the
        // triangle's extent is tested.
        final int minX = (int) Math.floor(Math.min(v0.x, Math.min(v1.x, v2.x)));
        final int maxX = (int) Math.ceil(Math.max(v0.x, Math.max(v1.x, v2.x)));
        final int minY = (int) Math.floor(Math.min(v0.y, Math.min(v1.y, v2.y)));
        final int maxY = (int) Math.ceil(Math.max(v0.y, Math.max(v1.y, v2.y)));
        final int minZ = (int) Math.floor(Math.min(v0.z, Math.min(v1.z, v2.z)));
        final int maxZ = (int) Math.ceil(Math.max(v0.z, Math.max(v1.z, v2.z)));

        // XZ plane: one sample per (x, z) cell, depth along Y
        final float ax = v0.x;
        final float az = v0.z;
        final float ay = v0.y;

        final float bx = v1.x;
        final float bz = v1.z;
        final float by = v1.y;

        final float cx = v2.x;
        final float cz = v2.z;
        final float cy = v2.y;

        // denom is twice the signed area of the triangle projected onto XZ. For vertices (0,5,0),
        // (2,5,0), (0,5,2) it is 4, and cell (1,1) gets weights 0, 0.5, 0.5: it lies on an edge,
        // is accepted, and gets y = 5.
        final float denom = (bz - cz) * (ax - cx) + (cx - bx) * (az - cz);

        // A projected area this close to zero means the triangle is edge-on to the plane, so the
        // projection is skipped and the other two projections cover it.
        if (Math.abs(denom) > Math.ulp(1.0f)) {
            final float invDenom = 1.0f / denom;
            for (int xi = minX; xi <= maxX; xi++) {
                for (int zi = minZ; zi <= maxZ; zi++) {
                    final float px = xi;
                    final float pz = zi;

                    final float w0 = ((bz - cz) * (px - cx) + (cx - bx) * (pz - cz)) * invDenom;
                    final float w1 = ((cz - az) * (px - cx) + (ax - cx) * (pz - cz)) * invDenom;
                    final float w2 = 1.0f - w0 - w1;

                    if (w0 >= -epsilon && w1 >= -epsilon && w2 >= -epsilon) {
                        final int y = Vec3Ops.roundToInt(ay * w0 + by * w1 + cy * w2);
                        blender.write(xi, y, zi, generateColour.colourAt(xi, y, zi));
                    }
                }
            }
        }

        // XY plane: one sample per (x, y) cell, depth along Z
        final float axxy = v0.x;
        final float ayxy = v0.y;
        final float azxy = v0.z;

        final float bxxy = v1.x;
        final float byxy = v1.y;
        final float bzxy = v1.z;

        final float cxxy = v2.x;
        final float cyxy = v2.y;
        final float czxy = v2.z;

        // Same weight formula as the XZ pass, with y in place of z and depth taken along Z.
        final float denomXY = (byxy - cyxy) * (axxy - cxxy) + (cxxy - bxxy) * (ayxy - cyxy);

        if (Math.abs(denomXY) > Math.ulp(1.0f)) {
            final float invDenomXY = 1.0f / denomXY;
            for (int xi = minX; xi <= maxX; xi++) {
                for (int yi = minY; yi <= maxY; yi++) {
                    final float px = xi;
                    final float py = yi;

                    final float w0 = ((byxy - cyxy) * (px - cxxy) + (cxxy - bxxy) * (py - cyxy)) * invDenomXY;
                    final float w1 = ((cyxy - ayxy) * (px - cxxy) + (axxy - cxxy) * (py - cyxy)) * invDenomXY;
                    final float w2 = 1.0f - w0 - w1;

                    if (w0 >= -epsilon && w1 >= -epsilon && w2 >= -epsilon) {
                        final int z = Vec3Ops.roundToInt(azxy * w0 + bzxy * w1 + czxy * w2);
                        blender.write(xi, yi, z, generateColour.colourAt(xi, yi, z));
                    }
                }
            }
        }

        // YZ plane: one sample per (y, z) cell, depth along X
        final float ayyz = v0.y;
        final float azyz = v0.z;
        final float axyz = v0.x;

        final float byyz = v1.y;
        final float bzyz = v1.z;
        final float bxyz = v1.x;

        final float cyyz = v2.y;
        final float czyz = v2.z;
        final float cxyz = v2.x;


        // Same weight formula on the (y, z) projection, with depth taken along X.
        final float denomYZ = (bzyz - czyz) * (ayyz - cyyz) + (cyyz - byyz) * (azyz - czyz);

        if (Math.abs(denomYZ) > Math.ulp(1.0f)) {
            final float invDenomYZ = 1.0f / denomYZ;

            for (int yi = minY; yi <= maxY; yi++) {
                for (int zi = minZ; zi <= maxZ; zi++) {
                    final float py = yi;
                    final float pz = zi;

                    final float w0 = ((bzyz - czyz) * (py - cyyz) + (cyyz - byyz) * (pz - czyz)) * invDenomYZ;
                    final float w1 = ((czyz - azyz) * (py - cyyz) + (ayyz - cyyz) * (pz - czyz)) * invDenomYZ;
                    final float w2 = 1.0f - w0 - w1;

                    if (w0 >= -epsilon && w1 >= -epsilon && w2 >= -epsilon) {
                        final int x = Vec3Ops.roundToInt(axyz * w0 + bxyz * w1 + cxyz * w2);
                        blender.write(x, yi, zi, generateColour.colourAt(x, yi, zi));
                    }
                }
            }
        }
    }


    /**
     * Returns the packed colour for one voxel; rasterisers call it once per write, at the voxel's
     * integer coordinates.
     */
    @FunctionalInterface
    private interface ColourGenerator {
        int colourAt(int x, int y, int z);
    }

    /**
     * Selects the slicing axis component, so one intersection routine serves all three axes.
     */
    @FunctionalInterface
    private interface AxisExtractor {
        float get(Vector3f v);
    }

    /**
     * Receives plotLine points in the caller's 2D axis order.
     */
    @FunctionalInterface
    private interface PointConsumer {
        void accept(int x, int y);
    }

    /**
     * The shared signature of both algorithms, chosen once per mesh and called once per triangle
     * after beginTriangle.
     */
    @FunctionalInterface
    private interface TriRasteriser {
        void rasterise(VoxelBlender blender, Vector3f v0, Vector3f v1, Vector3f v2, ColourGenerator generateColour);
    }

    /**
     * Clamp a value into {@code [min, max]}. If the range is empty or collapsed to a point, returns the midpoint.
     */
    private static float clampToRange(final float value, final float min, final float max) {
        // The range is empty when a triangle's UV span is under one texel. For example, u from
        // 0.50 to 0.51 on a 16-wide texture gives bounds 0.53125 and 0.47875, so every u becomes
        // 0.505.
        return min >= max ? 0.5f * (min + max) : Math.clamp(value, min, max);
    }

    private static float[] insetUvBounds(final float[] uv0, final float[] uv1, final float[] uv2, final MeshTexture texture) {
        // Half a texel in UV units; Math.max guards against a zero width or height. A width of 256
        // gives an inset of about 0.00195.
        final float insetU = 0.5f / Math.max(texture.width, 1);
        final float insetV = 0.5f / Math.max(texture.height, 1);
        return new float[]{
                Math.min(uv0[0], Math.min(uv1[0], uv2[0])) + insetU,
                Math.max(uv0[0], Math.max(uv1[0], uv2[0])) - insetU,
                Math.min(uv0[1], Math.min(uv1[1], uv2[1])) + insetV,
                Math.max(uv0[1], Math.max(uv1[1], uv2[1])) - insetV
        };
    }


    /**
     * Offset a triangle along its face normal.
     *
     * <p>With {@code bias == 0} the input vertices are returned unchanged. Otherwise all three vertices are
     * translated by {@code bias} along {@code normalize((v1 - v0) x (v2 - v0))}. A degenerate triangle (zero-length
     * cross product) is returned unchanged.
     */
    private static Vector3f[] biasedTriangle(final Vector3f v0, final Vector3f v1, final Vector3f v2, final float bias) {
        // With no bias, the array holds the caller's vectors themselves, not copies.
        if (bias == 0.0f) {
            return new Vector3f[]{v0, v1, v2};
        }
        // The normal's direction follows winding order. For v0 = origin, v1 = (1,0,0), v2 =
        // (0,1,0), n is (0,0,1), and a bias of 0.5 shifts every vertex by (0,0,0.5); reversing the
        // winding shifts the other way.
        final Vector3f n = Vec3Ops.cross(Vec3Ops.sub(v1, v0), Vec3Ops.sub(v2, v0));
        final float lenSq = n.x * n.x + n.y * n.y + n.z * n.z;
        // Only an exactly zero cross product is treated as degenerate; tiny nonzero normals are
        // still normalised.
        if (lenSq == 0.0f) {
            return new Vector3f[]{v0, v1, v2};
        }
        final Vector3f offset = Vec3Ops.scale(n, bias / (float) Math.sqrt(lenSq));
        return new Vector3f[]{
                Vec3Ops.add(v0, offset),
                Vec3Ops.add(v1, offset),
                Vec3Ops.add(v2, offset)
        };
    }
}
