package pribevo.ots.client.scene;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import pribevo.ots.client.api.ClientEntitlements;
import pribevo.ots.client.atlas.ClientBlockAtlas;
import pribevo.ots.client.atlas.ObjectPalette;
import pribevo.ots.client.atlas.PalettePreset;
import pribevo.ots.client.atlas.RuntimeAtlasBuilder;
import pribevo.ots.client.platform.ClientPlatform;
import pribevo.ots.client.ui.ObjectManagerScreenController;
import pribevo.ots.client.worker.OtsWorkers;
import pribevo.ots.core.ProgressTracker;
import pribevo.ots.core.block.BlockAtlas;
import pribevo.ots.core.block.BlockMesh;
import pribevo.ots.core.block.Blockifier;
import pribevo.ots.core.block.PaletteSuppression;
import pribevo.ots.core.block.modifiers.BlockModifierInstance;
import pribevo.ots.core.block.modifiers.BlockModifiers;
import pribevo.ots.core.block.modifiers.MinBlockCountApplier;
import pribevo.ots.core.block.modifiers.UniqueBlocksLimiter;
import pribevo.ots.core.common.Neighbourhood;
import pribevo.ots.core.common.OtsTransform;
import pribevo.ots.core.mask.SourceMask;
import pribevo.ots.core.mesh.OtsMesh;
import pribevo.ots.core.splat.SplatCloud;
import pribevo.ots.core.splat.SplatVoxeliseSettings;
import pribevo.ots.core.splat.SplatVoxeliser;
import pribevo.ots.core.voxel.VoxelMesh;
import pribevo.ots.core.voxel.VoxeliseSettings;
import pribevo.ots.core.voxel.Voxeliser;
import pribevo.ots.core.voxel.interior.InteriorSettings;
import pribevo.ots.core.voxel.interior.VoxelInteriorAnalyser;
import pribevo.ots.core.voxel.interior.VoxelInteriorReport;
import pribevo.ots.core.voxel.interior.VoxelSolidifier;
import pribevo.ots.core.voxel.interior.VoxelSolidity;
import pribevo.ots.core.voxel.modifiers.VoxelModifierInstance;
import pribevo.ots.core.voxel.modifiers.VoxelModifierKind;
import pribevo.ots.core.voxel.modifiers.VoxelModifiers;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Turns each object's source into voxels and blocks on the workers.
 *
 * <p>A request only marks the earliest stage to redo and makes the outputs from it on stale; at
 * the end of each client tick, every object with a source, a pending stage and no job running
 * gets one job, so requests made meanwhile merge into the next run. Inputs are snapshotted on the
 * client thread when the job starts. The stale outputs stay drawn until the new ones land.
 */
public final class SceneObjectPipeline {
    /** The stages in pipeline order; a run redoes its stage and every later one. */
    enum Stage {
        /** Transform changed: the voxel grid is laid out anew. */
        MESH,
        /** Voxelise, interior analysis and fill, voxel modifiers, hidden-voxel removal. */
        VOXEL,
        /** Blockify with the palette, block count limits and block modifiers. */
        BLOCK
    }

    /**
     * A gizmo drag requests a mesh regeneration on every mouse event, so a mesh run waits for
     * the requests to pause this long rather than voxelising every intermediate transform.
     */
    private static final long MESH_DEBOUNCE_MILLIS = 150L;

    private SceneObjectPipeline() {
    }

    /**
     * Requests only mark objects, and this hook is what starts their jobs, so nothing is ever
     * built until it is registered.
     */
    public static void init() {
        ClientPlatform.get().onClientTickEnd(SceneObjectPipeline::onEndClientTick);
    }

    /** The rotation, scale or origin may have changed. */
    public static void requestMeshRegen(SceneObject object) {
        // The position is not part of the voxel grid, so a move (a translate drag) that leaves
        // the rest of the transform as it was needs no run.
        if (TransformKey.of(object).equals(object.builtTransform)) {
            return;
        }
        // Every request resets the time, so a continuous drag keeps pushing the run back until the
        // requests pause for 150 ms.
        object.meshRequestMillis = System.currentTimeMillis();
        schedule(object, Stage.MESH);
    }

    /** A voxelise, interior or mask setting, the seed or a voxel modifier changed. */
    public static void requestVoxelRegen(SceneObject object) {
        schedule(object, Stage.VOXEL);
    }

    /** The palette, a block setting, a block count limit or a block modifier changed. */
    public static void requestBlockRegen(SceneObject object) {
        schedule(object, Stage.BLOCK);
    }

    /** Marks {@code stage} to be redone, keeping an earlier stage already waiting. */
    static void schedule(SceneObject object, Stage stage) {
        // Stages compare by declaration order, MESH < VOXEL < BLOCK. For example, a pending VOXEL
        // stays VOXEL after a BLOCK request, and becomes MESH after a MESH request.
        if (object.pendingStage == null || stage.compareTo(object.pendingStage) < 0) {
            object.pendingStage = stage;
        }
        // MESH and VOXEL both rebuild the voxels, and every stage rebuilds the blocks made from
        // them.
        if (stage != Stage.BLOCK) {
            object.voxelsValid = false;
        }
        object.blocksValid = false;
    }

    private static void onEndClientTick(Minecraft client) {
        long now = System.currentTimeMillis();
        for (SceneObject object : OtsClientState.objects()) {
            Stage stage = object.pendingStage;
            // A source still loading keeps its request until the source is attached.
            if (stage == null || object.isBusy() || !object.hasSource()) {
                continue;
            }
            // Only a pending MESH waits. Voxel and block requests made during a drag merge into
            // that MESH and wait with it.
            if (stage == Stage.MESH && now - object.meshRequestMillis < MESH_DEBOUNCE_MILLIS) {
                continue;
            }
            start(object, stage);
        }
    }

    private static void start(SceneObject object, Stage requested) {
        boolean pro = ClientEntitlements.isPro();
        Stage stage = requested;
        // Blocks are made from the current voxels only when those are up to date, and were made
        // under the current tier whenever a Pro modifier is in the stack.
        if (stage == Stage.BLOCK && (!object.hasValidVoxels()
                || object.voxelsPro != pro && object.voxelModifiers().stream().anyMatch(SceneObjectPipeline::isPro))) {
            stage = Stage.VOXEL;
        }
        // Cleared before the snapshot, so any request during the job sets it again, and install
        // sees that its output is already stale.
        object.pendingStage = null;

        // MESH and VOXEL run the same full voxel job; the debounce is the only difference.
        VoxelInputs voxelJob = stage == Stage.BLOCK ? null : voxelInputs(object, pro);
        if (voxelJob != null) {
            // Recorded at job start, so a drag back to the transform now being built requests no
            // further run.
            object.builtTransform = TransformKey.of(object);
        }
        // Used only by a block run; a voxel run replaces it with its own voxels.
        VoxelMesh currentVoxels = object.voxels();
        // Every run ends in blockify, so the block inputs are always taken here on the client
        // thread.
        BlockInputs blockInputs = blockInputs(object);

        String verb = stage == Stage.BLOCK ? "Blockifying" : "Voxelising";
        // The number of tracker.advance calls: blockify makes 2; a voxel run adds 1 in voxelise
        // and 3 in finishVoxels, for 6.
        int steps = stage == Stage.BLOCK ? 2 : 6;
        OtsWorkers.submit(object, verb, steps, tracker -> {
            VoxelMesh voxels = currentVoxels;
            VoxelInteriorReport report = null;
            if (voxelJob != null) {
                voxels = voxelise(voxelJob, tracker);
                report = finishVoxels(voxels, voxelJob, tracker);
            }
            return new Output(voxels, report, blockify(voxels, blockInputs, tracker));
        }, (done, output) -> install(done, output, pro));
    }

    /** The snapshot a voxelising run works from; the masks and modifiers are immutable lists. */
    private record VoxelInputs(OtsMesh mesh, SplatCloud splats, OtsTransform transform,
            VoxeliseSettings voxeliseSettings, SplatVoxeliseSettings splatSettings, InteriorSettings interior,
            List<SourceMask> masks, List<VoxelModifierInstance> modifiers, int seed) {
    }

    /** The snapshot a blockifying run works from. */
    private record BlockInputs(BlockAtlas atlas, List<Integer> palette, float noiseWeight, int minBlockCount,
            int maxUniqueBlocks, List<BlockModifierInstance> modifiers) {
    }

    private record Output(VoxelMesh voxels, VoxelInteriorReport report, BlockResult blocks) {
    }

    private record BlockResult(BlockMesh mesh, Optional<String> error) {
    }

    private static VoxelInputs voxelInputs(SceneObject object, boolean pro) {
        // Baked masks come first, in the order a library save concatenates them.
        List<SourceMask> masks = Stream.concat(object.bakedMasks().stream(), object.masks().stream()).toList();
        // Pro modifiers are left out for a free player, as the modifier menu keeps them locked.
        List<VoxelModifierInstance> modifiers = pro ? object.voxelModifiers()
                : object.voxelModifiers().stream().filter(instance -> !isPro(instance)).toList();
        return new VoxelInputs(object.mesh(), object.splats(), transformOf(object), object.voxeliseSettings(),
                object.splatVoxeliseSettings(), object.interiorSettings(), masks, modifiers, object.seed());
    }

    /**
     * Source-local to voxel grid: {@code R S (v - origin)}. The grid is relative to the
     * position, so moving the object needs no run; the render offsets add the position back.
     */
    private static OtsTransform transformOf(SceneObject object) {
        // Example: origin (1,0,0), scale 2, no rotation gives a translation of (-2,0,0). The
        // source point (1,0,0) scales to (2,0,0) and lands on grid 0.
        Vector3f translation = new Vector3f(object.origin()).mul(object.scale()).rotate(object.rotation()).negate();
        return new OtsTransform(translation, object.rotation(), object.scale());
    }

    /**
     * Runs on the client thread: the atlas may be built from the live sprites. The "All" preset
     * stores the names it resolves to, since the ghost and the palette commands read the names.
     */
    private static BlockInputs blockInputs(SceneObject object) {
        ClientBlockAtlas atlas = RuntimeAtlasBuilder.get();
        List<Integer> ids = ObjectPalette.idsFor(object, atlas);
        if (object.palettePreset() == PalettePreset.ALL) {
            // Ids with no name in the atlas are left out of the stored names.
            List<String> names = ids.stream()
                    .flatMap(id -> atlas.atlas().getBlockName(id).stream())
                    .toList();
            if (!names.equals(object.blockifySettings().paletteBlockNames())) {
                object.setBlockifySettings(object.blockifySettings().withPaletteBlockNames(names));
            }
        }
        float noiseWeight = object.blockifySettings().textureNoiseWeight();
        // Blocks the texture noise weight suppresses are left out of the search.
        Set<Integer> suppressed = PaletteSuppression.at(atlas.atlas(), ids, noiseWeight);
        List<Integer> palette = suppressed.isEmpty() ? ids
                : ids.stream().filter(id -> !suppressed.contains(id)).toList();
        // A limit of 0 means off; blockify applies a limit only when it is above 0.
        return new BlockInputs(atlas.atlas(), palette, noiseWeight,
                object.minBlockCountEnabled() ? object.minBlockCountValue() : 0,
                object.maxUniqueBlocksEnabled() ? object.maxUniqueBlocksValue() : 0,
                object.blockModifiers());
    }

    private static VoxelMesh voxelise(VoxelInputs in, ProgressTracker tracker) {
        // The six neighbour bits are needed by the ghost's face culling and the blockifier.
        VoxelMesh voxels = in.splats() != null
                ? SplatVoxeliser.voxelise(in.splats(), in.transform(), in.splatSettings(), in.masks(),
                        Neighbourhood.Calculations.CARDINAL)
                : Voxeliser.voxelise(in.mesh(), in.transform(), in.voxeliseSettings(), in.masks(),
                        Neighbourhood.Calculations.CARDINAL);
        tracker.advance();
        return voxels;
    }

    /** Interior analysis and fill, voxel modifiers and hidden-voxel removal, in that order. */
    private static VoxelInteriorReport finishVoxels(VoxelMesh voxels, VoxelInputs in, ProgressTracker tracker) {
        InteriorSettings interior = in.interior();
        // The analysis is the costliest step, so it runs only when the fill or a modifier reads it.
        VoxelInteriorReport report = interior.fillInterior() || VoxelModifiers.usesInteriorAnalysis(in.modifiers())
                ? VoxelInteriorAnalyser.analyse(voxels, interior)
                : VoxelInteriorReport.skipped();
        tracker.advance();
        // "Modifiers apply to all voxels" fills first, so the modifiers reach the fill too.
        boolean fillFirst = interior.modifiersApplyToAllVoxels();
        if (interior.fillInterior() && fillFirst) {
            // Both fill calls have the same arguments; only their position around the modifiers
            // differs.
            VoxelSolidifier.fill(voxels, report, interior.fill(), interior.fixedColour());
        }
        VoxelModifiers.apply(voxels, in.modifiers(), in.seed(), VoxelSolidity.of(voxels, report));
        if (interior.fillInterior() && !fillFirst) {
            VoxelSolidifier.fill(voxels, report, interior.fill(), interior.fixedColour());
        }
        tracker.advance();
        // Runs after the fill and the modifiers, so it sees every voxel they added.
        if (interior.removeHiddenVoxels()) {
            voxels.removeHiddenVoxels();
        }
        tracker.advance();
        return report;
    }

    /** Blockify, then the minimum block count, the unique-blocks limit and the block modifiers. */
    private static BlockResult blockify(VoxelMesh voxels, BlockInputs in, ProgressTracker tracker) {
        BlockMesh blocks = Blockifier.convert(voxels, in.atlas(), in.palette(), in.noiseWeight(), 0, 0, 0,
                Neighbourhood.Calculations.CARDINAL);
        tracker.advance();
        if (in.minBlockCount() > 0) {
            MinBlockCountApplier.apply(blocks, in.atlas(), in.minBlockCount());
        }
        if (in.maxUniqueBlocks() > 0) {
            UniqueBlocksLimiter.apply(blocks, in.atlas(), in.maxUniqueBlocks());
        }
        Optional<String> error = BlockModifiers.apply(blocks, in.atlas(), in.modifiers());
        tracker.advance();
        return new BlockResult(blocks, error);
    }

    /**
     * On the client thread. The new outputs are always shown; they count as current only when
     * no request came in while the job ran.
     */
    private static void install(SceneObject object, Output output, boolean pro) {
        // Only voxel runs return a report; a block run leaves the installed voxels as they are.
        if (output.report() != null) {
            object.installVoxels(output.voxels(), output.report());
            object.voxelsPro = pro;
            // A pending BLOCK request does not touch voxels, so the new voxels stay current under
            // it.
            object.voxelsValid = object.pendingStage == null || object.pendingStage == Stage.BLOCK;
        }
        object.installBlocks(output.blocks().mesh());
        // Any pending request makes these blocks stale, and the next tick starts the run that
        // replaces them.
        object.blocksValid = object.pendingStage == null;
        output.blocks().error().ifPresent(error -> {
            Minecraft client = Minecraft.getInstance();
            // With no player, for example outside a world, the error is dropped; the blocks are
            // installed anyway.
            if (client.player != null) {
                // §c turns the text red and §r resets the formatting after it.
                client.player.sendSystemMessage(Component.literal("§c'" + object.name() + "': " + error + "§r"));
            }
        });
        ObjectManagerScreenController.refreshIfShowing(object);
    }

    private static boolean isPro(VoxelModifierInstance instance) {
        return VoxelModifierKind.of(instance.modifier()).isPro();
    }

    /** The parts of the transform the voxel grid depends on, copied. */
    record TransformKey(Quaternionf rotation, Vector3f scale, Vector3f origin) {
        static TransformKey of(SceneObject object) {
            // Copies are taken so that later in-place edits of the object's vectors cannot change
            // a stored key and make it equal by accident.
            return new TransformKey(new Quaternionf(object.rotation()), new Vector3f(object.scale()),
                    new Vector3f(object.origin()));
        }
    }
}
