package pribevo.ots.core.thumbnail;

import pribevo.ots.core.block.BlockAtlas;
import pribevo.ots.core.block.BlockData;
import pribevo.ots.core.block.BlockMesh;
import pribevo.ots.core.voxel.VoxelMesh;

/**
 * Draws a block or voxel mesh as an isometric thumbnail.
 *
 * <p>
 * The same isometric renderer draws blocks and voxels; all that differs is which colour
 * goes with each face of a cell.
 */
public final class GridThumbnails {

    /** What a block draws as when its data is unknown: a neutral mid grey. */
    private static final int UNKNOWN_BLOCK_COLOUR = 0x808080;

    private GridThumbnails() {
    }

    /** Renders {@code mesh} as an icon {@code size} pixels square. */
    public static ThumbnailImage ofBlocks(BlockMesh mesh, int size) {
        BlockAtlas atlas = mesh.atlas();
        // Cells are drawn from the key set, so every key returned has a block and getBlockAt is
        // expected to find one.
        return IsometricThumbnail.render(mesh.blocks().keySet().toLongArray(), (key, face) -> {
            // Block data missing from the atlas draws as neutral grey, so the cell still shows in
            // the icon.
            BlockData data = atlas.getBlockData(BlockMesh.getBlockId(mesh.getBlockAt(key))).orElse(null);
            return data == null ? UNKNOWN_BLOCK_COLOUR : switch (face) {
                case TOP -> data.up();
                case SOUTH -> data.south();
                case EAST -> data.east();
            };
        }, size);
    }

    /** Renders {@code mesh} as an icon {@code size} pixels square. */
    public static ThumbnailImage ofVoxels(VoxelMesh mesh, int size) {
        // A voxel has one colour, so all three faces share it and differ only by the face shade.
        return IsometricThumbnail.render(mesh.voxels().keySet().toLongArray(),
                (key, face) -> VoxelMesh.getVoxelPackedColour(mesh.voxels().get(key)), size);
    }
}
