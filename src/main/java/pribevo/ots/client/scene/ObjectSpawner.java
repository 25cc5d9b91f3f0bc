package pribevo.ots.client.scene;

import java.io.IOException;
import java.nio.file.Path;

import pribevo.ots.client.io.ImportFolder;
import pribevo.ots.client.io.SourceImport;
import pribevo.ots.client.scene.persist.SceneRestorer;
import pribevo.ots.client.ui.ObjectManagerScreenController;
import pribevo.ots.client.worker.OtsWorkers;
import pribevo.ots.core.mesh.MeshBounds;
import pribevo.ots.core.mesh.OtsMesh;
import pribevo.ots.core.splat.SplatCloud;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Puts new objects into the scene: imports a model from the models folder, spawns a mesh or
 * splat object where the crosshair is, and re-points an object at another model.
 */
public final class ObjectSpawner {
    /** The size, in blocks, of a freshly spawned object's largest side. */
    private static final float AUTO_SCALE_SIZE = 32.0F;

    private ObjectSpawner() {
    }

    /** The uniform scale that makes the largest side of the source {@value #AUTO_SCALE_SIZE} blocks. */
    public static float autoScale(SceneObject object) {
        MeshBounds bounds = object.sourceBounds();
        // An object without a source keeps scale 1.
        if (bounds == null) {
            return 1.0F;
        }
        // A 2 × 8 × 4 source has an extent of 8, so it gets scale 4 and becomes 32 blocks on its
        // largest side.
        float extent = Math.max(bounds.max().x - bounds.min().x,
                Math.max(bounds.max().y - bounds.min().y, bounds.max().z - bounds.min().z));
        // A point or an empty source has no size to fit.
        return extent > 0.0F ? AUTO_SCALE_SIZE / extent : 1.0F;
    }

    /**
     * Where a new object goes: the free block in front of the targeted face, else the end of the
     * player's reach. Never null.
     */
    public static BlockPos crosshairBlock(Minecraft client) {
        HitResult hit = client.hitResult;
        // A miss is also a BlockHitResult, so the type check is what tells a targeted block apart.
        if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
            // The neighbour on the hit face's side, so the object does not start inside the
            // targeted block.
            return blockHit.getBlockPos().relative(blockHit.getDirection());
        }
        // A miss ends at the player's reach, in the air in front of them.
        if (hit != null) {
            return containing(hit.getLocation());
        }
        // No hit is known before the first tick in a world; the player's own block is used then.
        LocalPlayer player = client.player;
        return player == null ? new BlockPos(0, 0, 0) : containing(player.position());
    }

    private static BlockPos containing(Vec3 point) {
        // Mth.floor rounds negative coordinates down, so -0.5 goes to block -1, where a cast would
        // give 0.
        return new BlockPos(Mth.floor(point.x), Mth.floor(point.y), Mth.floor(point.z));
    }

    /** Imports a model from the models folder on a worker and spawns it at the crosshair. */
    public static void importFile(Minecraft client, String relativePath) {
        // The place is taken now, where the crosshair was when the import was asked for.
        BlockPos spawnPos = crosshairBlock(client);
        Path path = ImportFolder.resolve(relativePath);
        String fileName = Path.of(relativePath).getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        // "chair.obj" becomes "chair" and "a.b.obj" becomes "a.b". A name with its only dot at the
        // start, such as ".obj", is kept whole.
        String name = dot > 0 ? fileName.substring(0, dot) : fileName;
        OtsWorkers.submitStandalone("Importing '" + name + "'", () -> {
            // The path is checked on the worker, so a bad path fails the job instead of the
            // caller.
            if (!ImportFolder.isValidImportPath(path)) {
                throw new IOException("No model at ots/models/" + relativePath);
            }
            return SourceImport.read(relativePath, path);
        }, source -> {
            if (source.isSplat()) {
                spawnSplat(name, source.splats(), spawnPos, relativePath);
            } else {
                spawn(name, source.mesh(), spawnPos, relativePath);
            }
        });
    }

    /** Adds a mesh object at {@code pos} and selects it. */
    public static void spawn(String name, OtsMesh mesh, BlockPos pos, String sourcePath) {
        SceneObject object = new SceneObject(OtsClientState.nextId(), name, mesh, toVector(pos));
        object.setSourcePath(sourcePath);
        place(object);
    }

    /** Adds a splat object at {@code pos} and selects it. */
    public static void spawnSplat(String name, SplatCloud splats, BlockPos pos, String sourcePath) {
        // The mesh is passed as null so the constructor attaches nothing. attachSplats then sets
        // the source and its bounds.
        SceneObject object = new SceneObject(OtsClientState.nextId(), name, null, toVector(pos));
        object.attachSplats(splats, sourcePath);
        place(object);
    }

    /** Re-points an object whose source is missing at another model, and loads it. */
    public static void relink(Minecraft client, SceneObject object, String relativePath) {
        object.setSourcePath(relativePath);
        object.setSourceMissing(false);
        SceneRestorer.startSourceImport(object);
    }

    /**
     * Sizes the object and sets its pivot at the bottom centre of the source, so it stands on
     * the block below its position.
     */
    private static void place(SceneObject object) {
        // Both spawn paths attach a source before this, so sourceBounds is set here. The scale is
        // taken from the same bounds.
        object.setUniformScale(autoScale(object));
        MeshBounds bounds = object.sourceBounds();
        // The pivot is at the bottom centre. Bounds of x -1..3 and y 2..6 give an origin x of 1
        // and y of 2.
        object.origin().set((bounds.min().x + bounds.max().x) / 2.0F, bounds.min().y,
                (bounds.min().z + bounds.max().z) / 2.0F);
        OtsClientState.addObject(object);
        // Selecting stores only the id, so the object must be added first for selected() to find
        // it.
        OtsClientState.select(object.id());
        ObjectManagerScreenController.refreshAllIfShowing();
    }

    private static Vector3d toVector(BlockPos pos) {
        return new Vector3d(pos.getX(), pos.getY(), pos.getZ());
    }
}
