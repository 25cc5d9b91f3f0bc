/*
 * Turns each visible, unapplied scene object into a ghost preview every frame. collectSubmits runs
 * in the submit-collection hook: it drops state for objects that are gone, then picks a mesh,
 * splat, voxel or block stage per object by view mode. Each stage compares the object's current
 * source, masks, scale, slice settings or occupancy with its cached ObjectGhostState, runs at most
 * one off-thread rebuild per stage at a time, and draws whatever result is current. Splat, voxel
 * and block draws are queued in PENDING and issued by render after the translucent pass, while
 * mesh ghosts and selection outlines go straight to the collector.
 */
package pribevo.ots.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pribevo.ots.client.platform.ClientPlatform;
import pribevo.ots.client.platform.OtsLevelRenderContext;
import pribevo.ots.client.platform.OtsSubmitContext;
import pribevo.ots.client.render.block.BlockGhostBuilder;
import pribevo.ots.client.render.block.BlockGhostSpriteResolver;
import pribevo.ots.client.render.mesh.MeshGhostBuilder;
import pribevo.ots.client.render.mesh.MeshGhostRenderer;
import pribevo.ots.client.render.splat.SplatGhostBuilder;
import pribevo.ots.client.render.voxel.PackedGridGhostBuilder;
import pribevo.ots.client.scene.OtsClientState;
import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.core.voxel.VoxelMesh;
import pribevo.ots.net.PasteMode;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Draws ghost previews via the SubmitNodeCollector hook.
 *
 * All caches are keyed by the object's id so two objects sharing a render mode
 * never clobber each other. Every rebuild runs off-thread and uploads on the client thread; a draw
 * shows the previous upload (or nothing) until its replacement lands.
 */
public final class GhostRenderer {
    /**
     * Created lazily in collectSubmits and removed by pruneStale or reset, both of which release
     * the state's textures and buffers before the entry goes.
     */
    private static final Map<Integer, ObjectGhostState> STATES = new HashMap<>();
    // Collected in collectSubmits, drawn all at once after the translucent level pass
    private static final List<PendingGhostDraw> PENDING = new ArrayList<>();

    private GhostRenderer() {
    }

    /**
     * GhostTextures is initialised before either hook can fire; render only drains what
     * collectSubmits has queued.
     */
    public static void init() {
        GhostTextures.init();
        ClientPlatform.get().onCollectSubmits(GhostRenderer::collectSubmits);
        ClientPlatform.get().onAfterTranslucentRender(GhostRenderer::render);
    }

    /**
     * Draws run in the order the stages queued them, and the queue is emptied so nothing is drawn
     * twice.
     */
    private static void render(final OtsLevelRenderContext ctx) {
        for (final PendingGhostDraw draw : PENDING) {
            draw.draw();
        }
        PENDING.clear();
    }

    /**
     * The block positions a KeepSolid object's ghost currently occupies, as packed long keys.
     * Returns {@code EMPTY_SET} when the object has no ghost state or is not KeepSolid.
     */
    public static LongSet hiddenBlockKeys(final SceneObject object) {
        // Only KEEP_SOLID objects expose their occupancy; the set is the tracker's, as last
        // advanced by renderBlockStage.
        final var state = STATES.get(object.id());
        if (state != null && object.pasteMode() == PasteMode.KEEP_SOLID) {
            return state.blockOccupancy.occupied();
        }
        return LongSets.EMPTY_SET;
    }

    /** Drops all ghost buffers and state. Call when the scene is cleared. */
    public static void reset() {
        // Textures and buffers are released before the map is cleared, since the map holds the
        // only references shown here to them.
        for (final ObjectGhostState state : STATES.values()) {
            // Unregister the object's mesh textures so the keys become free
            GhostTextures.unregister(new ArrayList<>(state.meshTextureIds.values()));
            state.closeBuffers();
        }
        STATES.clear();
    }

    private static void collectSubmits(final OtsSubmitContext ctx) {
        // Discards draws queued by an earlier frame that render never consumed.
        PENDING.clear();
        final var objects = OtsClientState.objects();
        // Pruned before the empty check so that removing every object still frees the ghost state
        // it held.
        pruneStale(objects);
        if (objects.isEmpty()) {
            return;
        }

        final var cameraState = ctx.cameraRenderState();
        final var cameraPos = cameraState.pos;
        final var frustum = cameraState.cullFrustum;
        final var poseStack = ctx.poseStack();
        final var collector = ctx.submitNodeCollector();
        final int selectedId = OtsClientState.selectedId();

        for (final var object : objects) {
            // Hidden and applied objects keep their cached state but queue nothing; only objects
            // missing from the list are pruned.
            if (!object.isVisible() || object.isApplied()) {
                continue;
            }
            final var state = STATES.computeIfAbsent(object.id(), id -> new ObjectGhostState());

            // MESH mode shows splats when the object has them, otherwise the triangle mesh; any
            // other view mode draws nothing.
            switch (object.effectiveViewMode()) {
                case MESH -> {
                    if (object.splats() != null) {
                        renderSplatStage(object, state, poseStack, collector, cameraPos, frustum, object.id() == selectedId);
                    } else {
                        renderMeshStage(object, state, poseStack, collector, cameraPos, frustum, object.id() == selectedId);
                    }
                }
                case VOXELS -> renderVoxelStage(object, state, poseStack, collector, cameraPos, frustum, object.id() == selectedId);
                case BLOCKS -> renderBlockStage(object, state, poseStack, collector, cameraPos, frustum, object.id() == selectedId);
                default -> { }
            }
        }
    }

    /**
     * Keeps the mesh ghost's built data and texture ids in step with the object's mesh and mask
     * revision, then draws through MeshGhostRenderer directly rather than via PENDING.
     */
    private static void renderMeshStage(
        final SceneObject object, final ObjectGhostState state,
        final PoseStack poseStack, final SubmitNodeCollector submitNodeCollector,
        final Vec3 cameraPos, final Frustum frustum, final boolean selected
    ) {
        final var mesh = object.mesh();
        if (mesh == null) {
            return;
        }

        // Identity comparison: a new mesh instance counts as a change even when its content is
        // equal.
        final boolean sourceChanged = mesh != state.meshSource;
        final boolean maskChanged = object.maskRevision() != state.maskRevision;
        // While a build is in flight, changes wait; once the callback clears the flag, the next
        // frame sees the mismatch and rebuilds. The mask revision is recorded at submission, so an
        // edit made during the build triggers another one.
        if ((sourceChanged || maskChanged) && !state.meshRebuildInFlight) {
            state.meshRebuildInFlight = true;
            state.maskRevision = object.maskRevision();

            if (sourceChanged) {
                // Old ids are released before new ones are registered; the map keys are the
                // positions in the registered list, so texture 0 maps to key 0.
                GhostTextures.unregister(new ArrayList<>(state.meshTextureIds.values()));

                final var rebuilt = new HashMap<Integer, Identifier>();
                final var registered = GhostTextures.registerMeshTextures(object.id(), mesh.textures());
                for (int i = 0; i < registered.size(); i++) {
                    rebuilt.put(i, registered.get(i));
                }
                state.meshTextureIds = rebuilt;
                state.meshSource = mesh;
            }

            // Read on the client thread here rather than inside the worker lambda.
            final var scheduleMasks = object.masks();
            GhostBuildExecutor.submit(
                () -> MeshGhostBuilder.build(mesh, scheduleMasks),
                data -> {
                    // The built data is kept as is and handed to MeshGhostRenderer each frame.
                    state.meshGhost = data;
                    state.meshRebuildInFlight = false;
                },
                () -> state.meshRebuildInFlight = false
            );
        }

        // Nothing draws until the first build lands; later rebuilds keep showing the previous
        // result until their own completes.
        if (state.meshGhost == null) {
            return;
        }

        MeshGhostRenderer.render(object, state.meshGhost, state.meshTextureIds, poseStack, submitNodeCollector, cameraPos, frustum);

        if (selected) {
            // The outline follows the built mesh's bounds mapped to world space, so it changes
            // only when a rebuild lands.
            final AABB worldBounds = MeshGhostRenderer.worldBounds(object, state.meshGhost.bounds());
            SelectionOutlineRenderer.render(worldBounds, toVec3(object.position()), poseStack, submitNodeCollector, cameraPos);
        }
    }

    /**
     * Splat data bakes in the object's scale and masks, so a new source, a different scale or a
     * new mask revision forces a rebuild; the upload is drawn later from PENDING.
     */
    private static void renderSplatStage(
        final SceneObject object, final ObjectGhostState state,
        final PoseStack poseStack, final SubmitNodeCollector submitNodeCollector,
        final Vec3 cameraPos, final Frustum frustum, final boolean selected
    ) {
        final var splats = object.splats();
        if (splats == null) {
            return;
        }

        // Scale is baked into the built splat data, so a resize has to rebuild
        final var scale = object.scale();
        final boolean masksChanged = object.maskRevision() != state.maskRevision;
        // Scale is compared by value against a stored copy, so later changes to the vector the
        // object returns cannot alter the baseline.
        final boolean needRebuild = splats != state.splatSource || !scale.equals(state.splatScale) || masksChanged;
        if (needRebuild && !state.splatRebuildInFlight) {
            state.splatRebuildInFlight = true;
            state.splatSource = splats;
            state.splatScale = new Vector3f(scale);
            state.maskRevision = object.maskRevision();
            // A separate copy goes to the worker, so the worker and the client thread never share
            // a vector.
            final var buildScale = new Vector3f(scale);
            final var builderMasks = object.masks();
            final int objectId = object.id();
            GhostBuildExecutor.submit(
                () -> SplatGhostBuilder.build(splats, buildScale, builderMasks),
                data -> {
                    state.splatRebuildInFlight = false;
                    // Uploads only if this state is still the one registered for the id; after
                    // pruneStale or reset the result is not uploaded, so a removed object gets no
                    // new GPU buffer.
                    if (STATES.get(objectId) == state) {
                        state.replaceSplatGhost(GhostSectionBuffer.upload(data));
                    }
                },
                () -> state.splatRebuildInFlight = false
            );
        }

        if (state.splatGhost == null) {
            return;
        }

        // The object's origin in scaled local space
        final var localOrigin = object.origin().mul(scale, new Vector3f());
        // The pose is copied now because the draw runs later in render.
        PENDING.add(new PendingGhostDraw.Splats(
            state.splatGhost, object.position(), object.rotation(), localOrigin,
            capturePose(poseStack), cameraPos, frustum
        ));

        // Splat outlines use the object's source bounds, not the built data; with no source bounds
        // no outline is drawn.
        final var outlineBounds = selected ? object.sourceBounds() : null;
        if (outlineBounds != null) {
            SelectionOutlineRenderer.render(MeshGhostRenderer.worldBounds(object, outlineBounds), toVec3(object.position()), poseStack, submitNodeCollector, cameraPos);
        }
    }

    /**
     * Voxel ghosts rebuild on a new voxel mesh instance or changed slice settings; the outline
     * uses full-grid bounds computed on the worker alongside the sections.
     */
    private static void renderVoxelStage(
        final SceneObject object, final ObjectGhostState state,
        final PoseStack poseStack, final SubmitNodeCollector submitNodeCollector,
        final Vec3 cameraPos, final Frustum frustum, final boolean selected
    ) {
        final var mesh = object.voxels();
        if (mesh == null) {
            return;
        }

        final var sliceSettings = object.sliceSettings();
        final boolean sliceChanged = !sliceSettings.equals(state.voxelSliceSettings);
        // The slice range is derived once here and baked into the packed sections, so a slice
        // change can only show after a rebuild.
        if ((mesh != state.voxelSource || sliceChanged) && !state.voxelRebuildInFlight) {
            state.voxelRebuildInFlight = true;
            state.voxelSource = mesh;
            state.voxelSliceSettings = sliceSettings;
            final var range = SliceRange.from(sliceSettings);
            final int objectId = object.id();
            GhostBuildExecutor.submit(
                () -> new GhostBuildResult(
                    PackedGridGhostBuilder.build(
                        mesh.voxels(), GhostConstants.VOXEL_ALPHA,
                        (cellValue, faceBit) -> VoxelMesh.getVoxelPackedColour(cellValue), range),
                    GridBounds.compute(mesh.voxels())
                ),
                result -> {
                    // Full bounds are stored together with the upload, so the outline and the
                    // ghost switch over in the same frame.
                    state.voxelRebuildInFlight = false;
                    if (STATES.get(objectId) == state) {
                        state.voxelFullBounds = result.fullBounds();
                        state.replaceVoxelGhost(GhostSectionBuffer.upload(result.data()));
                    }
                },
                () -> state.voxelRebuildInFlight = false
            );
        }

        if (state.voxelGhost == null) {
            return;
        }

        final var offset = object.voxelRenderOffset();
        PENDING.add(new PendingGhostDraw.Sections(
            state.voxelGhost, GhostPipelines.VOXEL_DEPTH, GhostPipelines.VOXEL,
            GhostConstants.VOXEL_ALPHA, offset, capturePose(poseStack), cameraPos, frustum
        ));

        if (selected) {
            // Example: offset (0.5, 0, -0.5) moves a 0..4 grid box to 0.5..4.5 on x and -0.5..3.5
            // on z, matching where the ghost is drawn.
            final AABB worldBounds = state.voxelFullBounds.move(offset.x, offset.y, offset.z);
            SelectionOutlineRenderer.render(worldBounds, toVec3(object.position()), poseStack, submitNodeCollector, cameraPos);
        }
    }

    /**
     * Block ghosts also rebuild when world occupancy changes in KEEP_SOLID mode, so cells already
     * filled in the world are left out of the ghost.
     */
    private static void renderBlockStage(
        final SceneObject object, final ObjectGhostState state,
        final PoseStack poseStack, final SubmitNodeCollector submitNodeCollector,
        final Vec3 cameraPos, final Frustum frustum, final boolean selected
    ) {
        final var mesh = object.blocks();
        if (mesh == null) {
            return;
        }

        // KeepSolid: track which of this object's cells are occupied in the world; those are
        // left out of the next section build
        final var renderOffset = object.blockRenderOffset();
        LongSet occupied = LongSets.EMPTY_SET;
        int occVersion = 0;
        final var level = Minecraft.getInstance().level;
        // Without a loaded level or outside KEEP_SOLID, occupied stays empty and the version is 0,
        // so leaving KEEP_SOLID after a non-zero version triggers one rebuild with nothing hidden.
        // Offsets are rounded per axis, so 3.5 becomes 4 and -2.5 becomes -2.
        if (object.pasteMode() == PasteMode.KEEP_SOLID && level != null) {
            state.blockOccupancy.advance(mesh.blocks(),
                (int) Math.round(renderOffset.x), (int) Math.round(renderOffset.y), (int) Math.round(renderOffset.z), level);
            occupied = state.blockOccupancy.occupied();
            occVersion = state.blockOccupancy.version();
        }

        final var sliceSettings = object.sliceSettings();
        final boolean sliceChanged = !sliceSettings.equals(state.blockSliceSettings);
        // The tracker's version stands in for comparing whole sets each frame.
        final boolean occupiedChanged = occVersion != state.blockOccupancyVersion;
        if ((mesh != state.blockSource || sliceChanged || occupiedChanged) && !state.blockRebuildInFlight) {
            state.blockRebuildInFlight = true;
            state.blockSource = mesh;
            state.blockSliceSettings = sliceSettings;
            state.blockOccupancyVersion = occVersion;
            // Rebuild against the occupancy sampled here; a change during the build just
            // triggers the next rebuild
            final var range = SliceRange.from(sliceSettings);
            final var builderOccupied = occupied;
            final int objectId = object.id();
            // Sprites are resolved on the client thread before submission; only the resolved
            // tables are handed to the worker.
            final var resolved = BlockGhostSpriteResolver.resolve(mesh.atlas(), object.blockifySettings().paletteBlockNames());
            GhostBuildExecutor.submit(
                () -> new GhostBuildResult(
                    BlockGhostBuilder.build(
                        mesh.blocks(),
                        resolved.quadsByBlockId(), resolved.alphaByBlockId(), range, builderOccupied),
                    GridBounds.compute(mesh.blocks())
                ),
                result -> {
                    state.blockRebuildInFlight = false;
                    if (STATES.get(objectId) == state) {
                        state.blockFullBounds = result.fullBounds();
                        state.replaceBlockGhost(GhostSectionBuffer.upload(result.data()));
                    }
                },
                () -> state.blockRebuildInFlight = false
            );
        }

        if (state.blockGhost == null) {
            return;
        }

        // Translucent view mode draws the whole ghost at 50%; otherwise it is fully opaque.
        final float alpha = object.translucentBlocks() ? GhostConstants.BLOCK_TRANSLUCENT_VIEW_ALPHA : GhostConstants.BLOCK_OPAQUE_ALPHA;
        PENDING.add(new PendingGhostDraw.Sections(
            state.blockGhost, GhostPipelines.BLOCK_DEPTH, GhostPipelines.BLOCK,
            alpha, renderOffset, capturePose(poseStack), cameraPos, frustum
        ));

        if (selected) {
            // The same rounding-free render offset the ghost is drawn with shifts the full-grid
            // bounds, so the outline stays aligned with the ghost.
            final AABB worldBounds = state.blockFullBounds.move(renderOffset.x, renderOffset.y, renderOffset.z);
            SelectionOutlineRenderer.render(worldBounds, toVec3(object.position()), poseStack, submitNodeCollector, cameraPos);
        }
    }

    // Copied because the PoseStack is a shared mutable instance and the draw happens later
    private static Matrix4fc capturePose(final PoseStack poseStack) {
        return new Matrix4f(poseStack.last().pose());
    }

    private static Vec3 toVec3(final Vector3d v) {
        return new Vec3(v.x, v.y, v.z);
    }

    private static void pruneStale(final List<SceneObject> objects) {
        // Skips the per-id scan when nothing is cached.
        if (STATES.isEmpty()) {
            return;
        }

        // Each cached id is checked by a linear scan of the object list, so the cost per frame
        // grows with states times objects. A removed state frees its textures and buffers inside
        // the predicate, while STATES.get still finds it.
        STATES.keySet().removeIf(id -> {
            final boolean stillPresent = objects.stream().anyMatch(o -> o.id() == id);
            if (!stillPresent) {
                final var state = STATES.get(id);
                GhostTextures.unregister(new ArrayList<>(state.meshTextureIds.values()));
                state.closeBuffers();
            }
            return !stillPresent;
        });
    }
}
