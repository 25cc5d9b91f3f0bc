/*
 * Holds one object's cached ghost geometry for four source kinds: mesh, splat, voxel and block.
 * Each kind keeps the source it was built from, the values it depends on and a flag while a
 * rebuild runs. The splat, voxel and block section buffers are owned here. Replacing one closes
 * the previous buffer first, and closeBuffers releases all three.
 */
package pribevo.ots.client.render;

import java.util.Map;

import pribevo.ots.client.render.block.GhostOccupancyScanner;
import pribevo.ots.client.render.mesh.MeshGhostData;
import pribevo.ots.client.scene.SliceSettings;

import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/**
 * Per-object cache of the ghost geometry for each source kind, with a flag per
 * rebuild in flight.
 */
final class ObjectGhostState {
    Object meshSource;
    MeshGhostData meshGhost;
    /**
     * Starts as an empty immutable map, so it is non-null before any mesh textures are assigned.
     */
    Map<Integer, Identifier> meshTextureIds = Map.of();
    boolean meshRebuildInFlight;
    int maskRevision;

    Object splatSource;
    Vector3f splatScale;
    GhostSectionBuffer splatGhost;
    boolean splatRebuildInFlight;

    Object voxelSource;
    SliceSettings voxelSliceSettings;
    GhostSectionBuffer voxelGhost;
    /**
     * Starts as a zero-size box at the origin until a bounds value is assigned.
     */
    AABB voxelFullBounds = new AABB(0, 0, 0, 0, 0, 0);
    boolean voxelRebuildInFlight;

    Object blockSource;
    SliceSettings blockSliceSettings;
    /** Tracks which block keys are already occupied in the world. */
    final GhostOccupancyScanner blockOccupancy = new GhostOccupancyScanner();
    int blockOccupancyVersion;
    GhostSectionBuffer blockGhost;
    AABB blockFullBounds = new AABB(0, 0, 0, 0, 0, 0);
    boolean blockRebuildInFlight;

    /**
     * Closing before overwriting means a replaced buffer is not left open. Passing null just
     * closes the current one.
     */
    void replaceSplatGhost(final GhostSectionBuffer replacement) {
        if (splatGhost != null) {
            splatGhost.close();
        }
        splatGhost = replacement;
    }

    void replaceVoxelGhost(final GhostSectionBuffer replacement) {
        if (voxelGhost != null) {
            voxelGhost.close();
        }
        voxelGhost = replacement;
    }

    void replaceBlockGhost(final GhostSectionBuffer replacement) {
        if (blockGhost != null) {
            blockGhost.close();
        }
        blockGhost = replacement;
    }

    /**
     * Leaves all three section buffer fields null. The mesh ghost, texture ids and occupancy
     * scanner are not touched here.
     */
    void closeBuffers() {
        replaceSplatGhost(null);
        replaceVoxelGhost(null);
        replaceBlockGhost(null);
    }
}
