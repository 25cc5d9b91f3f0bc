/*
 * Converts a voxel mesh into a block mesh by choosing, for each voxel, the palette block whose
 * visible faces best match the voxel's colour in Oklab, plus a texture-noise penalty scaled by the
 * noise weight. convert splits the palette into blocks that isUniform reports as uniform, which
 * are searched through a ColourKdTree, and blocks with differing faces, which are scanned linearly
 * from packed arrays. The choice depends only on colour and on which of the six faces are covered.
 * Each distinct colour-and-neighbour key is therefore resolved once, in parallel, and the result
 * is applied to every voxel at its translated position.
 */
package pribevo.ots.core.block;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import pribevo.ots.core.common.ColorOklab;
import pribevo.ots.core.common.Neighbourhood;
import pribevo.ots.core.common.ParallelFor;
import pribevo.ots.core.common.VoxelKey;
import pribevo.ots.core.voxel.VoxelMesh;

public final class Blockifier {
    private static final int FACE_COUNT = 6;
    /**
     * Sentinel for a key that got no block; convert skips voxels that map to it.
     */
    private static final int NO_BLOCK = Integer.MIN_VALUE;
    private static final int COLOUR_BITS = 24;
    private static final int COLOUR_MASK = (1 << COLOUR_BITS) - 1;
    private static final int MATCHES_PER_WORKER = 256;

    private Blockifier() {
    }

    public static BlockMesh convert(VoxelMesh voxelMesh,
                                    BlockAtlas atlas,
                                    List<Integer> blockPalette,
                                    float noiseWeight,
                                    int translationX,
                                    int translationY,
                                    int translationZ,
                                    Neighbourhood.Calculations neighbourhoodCalculations) {
        BlockMesh blockMesh = new BlockMesh(neighbourhoodCalculations, atlas);

        List<ColourKdTree.Candidate> uniformBlocks = new ArrayList<>();
        List<Integer> multiFaceBlockIds = new ArrayList<>();
        List<BlockData> multiFaceBlockData = new ArrayList<>();
        // First palette id that exists in the atlas, used for voxels with no visible face; it
        // stays null when no palette id resolves.
        Integer firstBlockId = null;

        for (int candidateId : blockPalette) {
            Optional<BlockData> candidate = atlas.getBlockData(candidateId);
            if (candidate.isEmpty()) {
                continue;
            }
            BlockData block = candidate.get();
            if (firstBlockId == null) {
                firstBlockId = candidateId;
            }
            if (block.isUniform()) {
                // A uniform block is indexed by its north colour and north deviation alone,
                // standing in for all six faces.
                uniformBlocks.add(new ColourKdTree.Candidate(block.north(), block.deviation().north(), candidateId));
            } else {
                multiFaceBlockIds.add(candidateId);
                multiFaceBlockData.add(block);
            }
        }

        ColourKdTree uniformTree = ColourKdTree.build(uniformBlocks, noiseWeight);
        float[] multiFaceLab = packFaceColours(multiFaceBlockData);
        float[] multiFacePenalty = packFacePenalties(multiFaceBlockData, noiseWeight);

        // Voxels sharing a colour and a set of covered faces share a key, so matching runs once
        // per key rather than once per voxel.
        int[] matchKeys = distinctMatchKeys(voxelMesh);
        Int2IntOpenHashMap matches =
                resolveMatches(matchKeys, uniformTree, multiFaceBlockIds, multiFaceLab, multiFacePenalty, firstBlockId);

        for (Long2LongMap.Entry entry : voxelMesh.voxels().long2LongEntrySet()) {
            long voxelHash = entry.getLongKey();
            long voxel = entry.getLongValue();
            // Every voxel's key was added by distinctMatchKeys, so NO_BLOCK here means no palette
            // block was available for it.
            int closestBlockId = matches.get(matchKey(voxel));
            if (closestBlockId == NO_BLOCK) {
                continue;
            }

            int x = VoxelKey.unpackX(voxelHash) + translationX;
            int y = VoxelKey.unpackY(voxelHash) + translationY;
            int z = VoxelKey.unpackZ(voxelHash) + translationZ;
            // The block goes in at the translated position, carrying the voxel's full neighbour
            // bits.
            blockMesh.setBlockWithNeighbours(x, y, z, closestBlockId, voxelMesh.neighbourhoodCalcs(),
                    voxel & Neighbourhood.NEIGHBOUR_MASK);
        }

        return blockMesh;
    }

    // Six neighbour bits above the 24-bit packed colour.
    private static int matchKey(long voxel) {
        // Example: neighbour bits 0b000101 with colour 0x336699 give (5 << 24) | 0x336699; six
        // bits above 24 keep the key within 30 bits.
        int neighbours = (int) (voxel & Neighbourhood.CARDINAL_MASK);
        return (neighbours << COLOUR_BITS) | VoxelMesh.getVoxelPackedColour(voxel);
    }

    private static int[] distinctMatchKeys(VoxelMesh voxelMesh) {
        IntOpenHashSet keys = new IntOpenHashSet();
        LongIterator voxels = voxelMesh.voxels().values().iterator();
        while (voxels.hasNext()) {
            keys.add(matchKey(voxels.nextLong()));
        }
        return keys.toIntArray();
    }

    private static Int2IntOpenHashMap resolveMatches(int[] matchKeys,
                                                     ColourKdTree uniformTree,
                                                     List<Integer> multiFaceBlockIds,
                                                     float[] multiFaceLab,
                                                     float[] multiFacePenalty,
                                                     Integer firstBlockId) {
        int[] resolved = new int[matchKeys.length];
        // Each task writes only its own slot of resolved, so the map is filled sequentially
        // afterwards instead of being shared between threads.
        ParallelFor.range(matchKeys.length, MATCHES_PER_WORKER, index -> {
            int matchKey = matchKeys[index];
            int neighbours = matchKey >>> COLOUR_BITS;
            int voxelColour = matchKey & COLOUR_MASK;
            // Example: neighbours 0b000101 (east and up covered) leave 4 visible faces.
            int visibleFaces = FACE_COUNT - Integer.bitCount(neighbours);

            // A fully covered voxel cannot be seen, so it takes firstBlockId without any colour
            // matching.
            Integer closestBlockId = visibleFaces == 0
                    ? firstBlockId
                    : findClosestBlock(uniformTree, multiFaceBlockIds, multiFaceLab, multiFacePenalty,
                    voxelColour, neighbours, visibleFaces);
            resolved[index] = closestBlockId == null ? NO_BLOCK : closestBlockId;
        });

        Int2IntOpenHashMap matches = new Int2IntOpenHashMap(matchKeys.length);
        matches.defaultReturnValue(NO_BLOCK);
        for (int index = 0; index < matchKeys.length; index++) {
            matches.put(matchKeys[index], resolved[index]);
        }
        return matches;
    }

    private static Integer findClosestBlock(ColourKdTree uniformTree,
                                            List<Integer> multiFaceBlockIds,
                                            float[] multiFaceLab,
                                            float[] multiFacePenalty,
                                            int voxelColour,
                                            int neighbours,
                                            int visibleFaces) {
        float[] target = ColorOklab.fromSrgb(voxelColour);
        Integer closest = null;
        float closestDistance = Float.MAX_VALUE;

        ColourKdTree.Nearest nearest = uniformTree.nearest(target);
        if (nearest != null) {
            // A uniform block costs the same on every visible face. Its tree distance, which
            // already includes the noise term, times the visible face count is therefore on the
            // same scale as the per-face sums below.
            closestDistance = nearest.distanceSquared() * visibleFaces;
            closest = nearest.blockId();
        }

        for (int i = 0; i < multiFaceBlockIds.size(); i++) {
            int base = i * FACE_COUNT * 3;
            float distance = 0;
            for (int face = 0; face < FACE_COUNT; face++) {
                // A set bit means that face is covered and adds nothing to the sum.
                if ((neighbours & (1 << face)) != 0) {
                    continue;
                }
                int offset = base + face * 3;
                float dl = multiFaceLab[offset] - target[0];
                float da = multiFaceLab[offset + 1] - target[1];
                float db = multiFaceLab[offset + 2] - target[2];
                // The penalty is noiseWeight times the face deviation squared, the same term the
                // tree adds for uniform blocks when the weight is non-negative.
                distance += dl * dl + da * da + db * db + multiFacePenalty[i * FACE_COUNT + face];
            }
            // Strict comparison: on a tie the uniform match, or the earlier multi-face block, is
            // kept.
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = multiFaceBlockIds.get(i);
            }
        }

        return closest;
    }

    private static float[] packFaceColours(List<BlockData> blocks) {
        // Three floats per face, six faces per block, in neighbour-bit order: east (+x), west, up,
        // down, south (+z), north.
        float[] lab = new float[blocks.size() * FACE_COUNT * 3];
        // Block i, face f starts at i*18 + f*3; for example, block 2's south face (f = 4) starts
        // at 48.
        int cursor = 0;
        for (BlockData block : blocks) {
            int[] faces = {
                    block.east(), block.west(),
                    block.up(), block.down(),
                    block.south(), block.north()
            };
            for (int face : faces) {
                float[] converted = ColorOklab.fromSrgb(face);
                lab[cursor++] = converted[0];
                lab[cursor++] = converted[1];
                lab[cursor++] = converted[2];
            }
        }
        return lab;
    }

    private static float[] packFacePenalties(List<BlockData> blocks, float noiseWeight) {
        float[] penalties = new float[blocks.size() * FACE_COUNT];
        int cursor = 0;
        for (BlockData block : blocks) {
            FaceDeviation deviation = block.deviation();
            float[] faces = {
                    deviation.east(), deviation.west(),
                    deviation.up(), deviation.down(),
                    deviation.south(), deviation.north()
            };
            for (float face : faces) {
                // Stored pre-scaled, so findClosestBlock adds it per visible face without
                // multiplying.
                penalties[cursor++] = noiseWeight * face * face;
            }
        }
        return penalties;
    }
}
