/*
 * Builds a four-block atlas and a voxel mesh holding one red voxel and one green voxel boxed in by
 * grey on five sides, then converts it. The checks confirm that each voxel gets the palette block
 * whose colour best matches on the faces left visible.
 */
package pribevo.ots.core.block;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import pribevo.ots.core.common.Neighbourhood;
import pribevo.ots.core.common.VoxelKey;
import pribevo.ots.core.voxel.VoxelMesh;

class BlockifierTest {

    @Test
    void picksTheNearestPaletteBlockOnTheVisibleFaces() {
        BlockAtlas atlas = new BlockAtlas();
        int red = atlas.addBlock("test:red", new BlockData(0xEE1111, 0xEE1111, 0xEE1111, 0xEE1111, 0xEE1111, 0xEE1111));
        int blue = atlas.addBlock("test:blue", new BlockData(0x1111EE, 0x1111EE, 0x1111EE, 0x1111EE, 0x1111EE, 0x1111EE));
        int grey = atlas.addBlock("test:grey", new BlockData(0x808080, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080));
        // Green only on its north face (-z); black everywhere else.
        int northGreen = atlas.addBlock("test:north_green", new BlockData(0x00FF00, 0, 0, 0, 0, 0));

        // With NONE, voxels go in without neighbour bookkeeping, which the one CARDINAL
        // recalculation below then fills in, covered faces included.
        VoxelMesh mesh = new VoxelMesh(Neighbourhood.Calculations.NONE);
        mesh.setVoxelWithoutNeighbours(20, 0, 0, 0xFF0000);
        // A green voxel covered on every side but north, so only its north face is seen.
        mesh.setVoxelWithoutNeighbours(0, 0, 0, 0x00FF00);
        // Five covers, every direction except -z, leaving only the green voxel's north face open.
        int[][] covers = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}};
        for (int[] c : covers) {
            mesh.setVoxelWithoutNeighbours(c[0], c[1], c[2], 0x808080);
        }
        mesh.recalculateNeighbour(Neighbourhood.Calculations.CARDINAL);

        BlockMesh blocks = Blockifier.convert(mesh, atlas, List.of(red, blue, grey, northGreen), 0f, 0, 64, 0,
                Neighbourhood.Calculations.CARDINAL);
        // Output y is shifted by 64, so voxel (20, 0, 0) is read at (20, 64, 0).
        assertEquals(red, BlockMesh.getBlockId(blocks.getBlockAt(VoxelKey.pack(20, 64, 0))));
        // north_green is black on its other five faces, so it only wins because the covered faces
        // are left out of the match.
        assertEquals(northGreen, BlockMesh.getBlockId(blocks.getBlockAt(VoxelKey.pack(0, 64, 0))));
    }
}
