package pribevo.ots.client.scene;

import java.util.List;

import pribevo.ots.client.atlas.PalettePreset;
import pribevo.ots.core.block.BlockMesh;
import pribevo.ots.core.block.BlockifySettings;
import pribevo.ots.core.block.modifiers.BlockModifierInstance;
import pribevo.ots.core.mask.SourceMask;
import pribevo.ots.core.mesh.MeshBounds;
import pribevo.ots.core.mesh.OtsMesh;
import pribevo.ots.core.splat.SplatBounds;
import pribevo.ots.core.splat.SplatCloud;
import pribevo.ots.core.splat.SplatVoxeliseSettings;
import pribevo.ots.core.voxel.VoxelMesh;
import pribevo.ots.core.voxel.VoxeliseSettings;
import pribevo.ots.core.voxel.interior.InteriorSettings;
import pribevo.ots.core.voxel.interior.VoxelInteriorReport;
import pribevo.ots.core.voxel.modifiers.VoxelModifierInstance;
import pribevo.ots.net.PasteMode;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * One placed object: its identity, live transform, generation inputs and outputs, and its view
 * and apply state. Owned by the client thread; setters only store, and the callers ask
 * {@link SceneObjectPipeline} for the regeneration a change needs. Workers only ever see
 * snapshots taken by the pipeline.
 */
public final class SceneObject {
    private final int id;
    private String name;

    private String sourcePath;
    private OtsMesh mesh;
    private SplatCloud splats;
    private MeshBounds sourceBounds;
    private boolean sourceMissing;
    /** The mod version of the save this object came from, or null when it is the current one. */
    private String loadedFromVersion;

    /**
     * The constructor stores its own copy of the start point here and in initialPosition, so
     * moving one moves neither the other nor the caller's vector.
     */
    private final Vector3d position;
    private final Vector3d initialPosition;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f scale = new Vector3f(1.0F);
    /** The pivot in source-local units; it sits at {@link #position()} in the world. */
    private final Vector3f origin = new Vector3f();
    private boolean scaleLinked = true;

    private int seed;
    private VoxeliseSettings voxeliseSettings = VoxeliseSettings.defaults();
    private SplatVoxeliseSettings splatVoxeliseSettings = SplatVoxeliseSettings.defaults();
    private InteriorSettings interiorSettings = InteriorSettings.defaults();
    private List<SourceMask> masks = List.of();
    private List<SourceMask> bakedMasks = List.of();
    private int maskRevision;
    private List<VoxelModifierInstance> voxelModifiers = List.of();
    private boolean voxelAddModifierMenuOpen;
    private PalettePreset palettePreset = PalettePreset.ALL;
    private BlockifySettings blockifySettings = BlockifySettings.defaults();
    private boolean minBlockCountEnabled;
    private int minBlockCountValue = 8;
    private boolean maxUniqueBlocksEnabled;
    private int maxUniqueBlocksValue = 16;
    private List<BlockModifierInstance> blockModifiers = List.of();

    private VoxelMesh voxels;
    private VoxelInteriorReport interiorReport = VoxelInteriorReport.notAnalysed();
    private BlockMesh blocks;
    private int blockRevision;

    private ViewMode viewMode = ViewMode.BLOCKS;
    private SliceSettings sliceSettings = new SliceSettings(SliceMode.OFF, 0);
    private boolean translucentBlocks;
    private boolean visible = true;

    private PasteMode pasteMode = PasteMode.REPLACE_ALL;
    private boolean applied;
    private long appliedSessionId = -1L;
    private int appliedBlockCount;

    private ActiveJob activeJob;

    // Pipeline bookkeeping, read and written only by SceneObjectPipeline on the client thread.
    /** The earliest stage waiting to run, or null when the outputs are up to date. */
    SceneObjectPipeline.Stage pendingStage;
    /** When the last mesh request came, for the pipeline's debounce. */
    long meshRequestMillis;
    /** The transform the latest voxelising job was started with. */
    SceneObjectPipeline.TransformKey builtTransform;
    /** Whether the current voxels were made with Pro modifiers allowed. */
    boolean voxelsPro;
    /** Outputs stay drawn while a regeneration is pending; these say whether they are current. */
    boolean voxelsValid;
    boolean blocksValid;

    public SceneObject(int id, String name, OtsMesh mesh, Vector3d initialPosition) {
        this.id = id;
        this.name = name;
        this.position = new Vector3d(initialPosition);
        this.initialPosition = new Vector3d(initialPosition);
        // Splat objects pass a null mesh and attach their splats after construction.
        if (mesh != null) {
            // The source path is null here. A caller that has a path sets it afterwards.
            attachMesh(mesh, null);
        }
    }

    public int id() {
        return id;
    }

    public String name() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The source file, relative to the models folder. */
    public String sourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public OtsMesh mesh() {
        return mesh;
    }

    public SplatCloud splats() {
        return splats;
    }

    /** Sets a mesh source and schedules the whole pipeline for it. */
    public void attachMesh(OtsMesh mesh, String sourcePath) {
        this.mesh = mesh;
        // Only one of mesh and splats is ever set by the attach methods.
        this.splats = null;
        this.sourceBounds = MeshBounds.of(mesh);
        attached(sourcePath);
    }

    /**
     * Sets a splat source and schedules the whole pipeline for it. The bounds leave out the
     * floaters the object's outlier trim drops, so they match what is voxelised.
     */
    public void attachSplats(SplatCloud splats, String sourcePath) {
        this.mesh = null;
        this.splats = splats;
        // The bounds use the outlier trim in force when the splats are attached.
        SplatBounds bounds = SplatBounds.compute(splats, splatVoxeliseSettings.outlierTrim());
        this.sourceBounds = new MeshBounds(bounds.min(), bounds.max());
        attached(sourcePath);
    }

    private void attached(String sourcePath) {
        this.sourcePath = sourcePath;
        // Attaching a source clears the missing flag, which a relink relies on.
        this.sourceMissing = false;
        // The restorer and the spawner call nothing after attaching, so the regeneration is
        // scheduled here, from the first stage.
        SceneObjectPipeline.schedule(this, SceneObjectPipeline.Stage.MESH);
    }

    public boolean hasSource() {
        return mesh != null || splats != null;
    }

    public boolean isSourceMissing() {
        return sourceMissing;
    }

    public void setSourceMissing(boolean sourceMissing) {
        this.sourceMissing = sourceMissing;
    }

    public String loadedFromVersion() {
        return loadedFromVersion;
    }

    public void setLoadedFromVersion(String loadedFromVersion) {
        this.loadedFromVersion = loadedFromVersion;
    }

    /** The source-local box of the mesh or splat positions, or null without a source. */
    public MeshBounds sourceBounds() {
        return sourceBounds;
    }

    /**
     * Whether the source can be shown as it is. The mesh ghost is built with the active masks
     * only, so an object with baked masks would show geometry they removed.
     */
    public boolean supportsSourceStage() {
        // An object with no source never reports the source stage.
        return hasSource() && bakedMasks.isEmpty();
    }

    /** The live world position of the pivot; callers change it in place. */
    public Vector3d position() {
        return position;
    }

    /** The live position a reset returns to. */
    public Vector3d initialPosition() {
        return initialPosition;
    }

    /** The live rotation; callers change it in place. */
    public Quaternionf rotation() {
        return rotation;
    }

    /** The live per-axis scale; callers change it in place. */
    public Vector3f scale() {
        return scale;
    }

    public void setScale(Vector3f scale) {
        // Copies the components, so the caller's vector is not kept.
        this.scale.set(scale);
    }

    public void setUniformScale(float scale) {
        this.scale.set(scale);
    }

    /** The live pivot in source-local units. */
    public Vector3f origin() {
        return origin;
    }

    public boolean scaleLinked() {
        return scaleLinked;
    }

    public void setScaleLinked(boolean scaleLinked) {
        this.scaleLinked = scaleLinked;
    }

    /**
     * Moves the pivot to a world point while the geometry stays where it is, and regenerates
     * from the mesh stage, since the voxel grid is laid out around the pivot.
     */
    public void moveOriginTo(Vector3d target) {
        // The offset is taken from the old position, so the position is set only afterwards.
        Vector3f offset = new Vector3f((float) (target.x - position.x), (float) (target.y - position.y),
                (float) (target.z - position.z));
        // Undoing the rotation and then the scale turns the world offset into source-local units.
        origin.add(rotation.transformInverse(offset).div(scale));
        position.set(target);
        SceneObjectPipeline.requestMeshRegen(this);
    }

    /** Source-local to world: {@code T(position) R S T(-origin)}, as the mesh and splat ghosts draw. */
    public Matrix4f sourceRenderMatrix() {
        // JOML multiplies on the right, so a point is first shifted by -origin, then scaled,
        // rotated and moved. The origin therefore lands exactly on the position.
        return new Matrix4f()
                .translation((float) position.x, (float) position.y, (float) position.z)
                .rotate(rotation)
                .scale(scale)
                .translate(-origin.x, -origin.y, -origin.z);
    }

    public int seed() {
        return seed;
    }

    public void setSeed(int seed) {
        this.seed = seed;
    }

    public VoxeliseSettings voxeliseSettings() {
        return voxeliseSettings;
    }

    public void setVoxeliseSettings(VoxeliseSettings voxeliseSettings) {
        this.voxeliseSettings = voxeliseSettings;
    }

    public SplatVoxeliseSettings splatVoxeliseSettings() {
        return splatVoxeliseSettings;
    }

    public void setSplatVoxeliseSettings(SplatVoxeliseSettings splatVoxeliseSettings) {
        this.splatVoxeliseSettings = splatVoxeliseSettings;
    }

    public InteriorSettings interiorSettings() {
        return interiorSettings;
    }

    public void setInteriorSettings(InteriorSettings interiorSettings) {
        this.interiorSettings = interiorSettings;
    }

    /** The active masks, read-only. */
    public List<SourceMask> masks() {
        return masks;
    }

    /** Copies the list, since callers may pass a view of the current one. */
    public void setMasks(List<SourceMask> masks) {
        this.masks = List.copyOf(masks);
        // Each call bumps the revision, even when the list is unchanged.
        maskRevision++;
    }

    /** Masks folded into the object for good, applied before the active ones. */
    public List<SourceMask> bakedMasks() {
        return bakedMasks;
    }

    public void setBakedMasks(List<SourceMask> bakedMasks) {
        this.bakedMasks = List.copyOf(bakedMasks);
    }

    /** Changes whenever the active masks do, so the ghost knows to rebuild. */
    public int maskRevision() {
        return maskRevision;
    }

    public List<VoxelModifierInstance> voxelModifiers() {
        return voxelModifiers;
    }

    public void setVoxelModifiers(List<VoxelModifierInstance> voxelModifiers) {
        this.voxelModifiers = List.copyOf(voxelModifiers);
    }

    /** Whether the modifier panel's add menu is open; UI state only, never saved. */
    public boolean voxelAddModifierMenuOpen() {
        return voxelAddModifierMenuOpen;
    }

    public void setVoxelAddModifierMenuOpen(boolean voxelAddModifierMenuOpen) {
        this.voxelAddModifierMenuOpen = voxelAddModifierMenuOpen;
    }

    public PalettePreset palettePreset() {
        return palettePreset;
    }

    public void setPalettePreset(PalettePreset palettePreset) {
        this.palettePreset = palettePreset;
    }

    /** The block settings; under {@link PalettePreset#ALL} the pipeline fills in the names. */
    public BlockifySettings blockifySettings() {
        return blockifySettings;
    }

    public void setBlockifySettings(BlockifySettings blockifySettings) {
        this.blockifySettings = blockifySettings;
    }

    public boolean minBlockCountEnabled() {
        return minBlockCountEnabled;
    }

    public void setMinBlockCountEnabled(boolean minBlockCountEnabled) {
        this.minBlockCountEnabled = minBlockCountEnabled;
    }

    public int minBlockCountValue() {
        return minBlockCountValue;
    }

    public void setMinBlockCountValue(int minBlockCountValue) {
        this.minBlockCountValue = minBlockCountValue;
    }

    public boolean maxUniqueBlocksEnabled() {
        return maxUniqueBlocksEnabled;
    }

    public void setMaxUniqueBlocksEnabled(boolean maxUniqueBlocksEnabled) {
        this.maxUniqueBlocksEnabled = maxUniqueBlocksEnabled;
    }

    public int maxUniqueBlocksValue() {
        return maxUniqueBlocksValue;
    }

    public void setMaxUniqueBlocksValue(int maxUniqueBlocksValue) {
        this.maxUniqueBlocksValue = maxUniqueBlocksValue;
    }

    public List<BlockModifierInstance> blockModifiers() {
        return blockModifiers;
    }

    public void setBlockModifiers(List<BlockModifierInstance> blockModifiers) {
        this.blockModifiers = List.copyOf(blockModifiers);
    }

    /** The latest voxels, null before the first run; kept while a regeneration is pending. */
    public VoxelMesh voxels() {
        return voxels;
    }

    public VoxelInteriorReport interiorReport() {
        return interiorReport;
    }

    /** The latest blocks, null before the first run; kept while a regeneration is pending. */
    public BlockMesh blocks() {
        return blocks;
    }

    /** Whether voxels exist and no pending regeneration has made them stale. */
    public boolean hasValidVoxels() {
        return voxels != null && voxelsValid;
    }

    /** Whether blocks exist and no pending regeneration has made them stale. */
    public boolean hasValidBlocks() {
        return blocks != null && blocksValid;
    }

    /** Changes with every new set of blocks. */
    public int blockRevision() {
        return blockRevision;
    }

    /**
     * Package-private so that only the pipeline installs outputs.
     */
    void installVoxels(VoxelMesh voxels, VoxelInteriorReport report) {
        this.voxels = voxels;
        this.interiorReport = report;
    }

    void installBlocks(BlockMesh blocks) {
        this.blocks = blocks;
        // The revision changes on every install, even for equal blocks.
        blockRevision++;
    }

    /**
     * Where voxel grid cell coordinates sit in the world. A voxel is sampled at its integer
     * point, so the cell drawn as [k, k+1] is moved back half a block to centre it on the mesh.
     */
    public Vector3d voxelRenderOffset() {
        // A position of (10, 64, 10) gives an offset of (9.5, 63.5, 9.5).
        return new Vector3d(position).sub(0.5, 0.5, 0.5);
    }

    /**
     * Where block grid cell coordinates sit in the world: at the position, so a block ghost lines
     * up with world blocks once the position is whole, as it is kept while voxels exist.
     */
    public Vector3d blockRenderOffset() {
        return new Vector3d(position);
    }

    public ViewMode viewMode() {
        return viewMode;
    }

    public void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
    }

    /**
     * The stage actually shown: the requested one, or the nearest one that exists. Blocks are
     * never reported without blocks to show.
     */
    public ViewMode effectiveViewMode() {
        // The fallbacks run in order. A BLOCKS request with no blocks and no voxels ends at MESH
        // when the source can be shown. Otherwise it ends at VOXELS, even with no voxels.
        ViewMode mode = viewMode == ViewMode.MESH && !supportsSourceStage() ? ViewMode.VOXELS : viewMode;
        if (mode == ViewMode.BLOCKS && blocks == null) {
            mode = ViewMode.VOXELS;
        }
        if (mode == ViewMode.VOXELS && voxels == null && supportsSourceStage()) {
            mode = ViewMode.MESH;
        }
        return mode;
    }

    public SliceSettings sliceSettings() {
        return sliceSettings;
    }

    public void setSliceSettings(SliceSettings sliceSettings) {
        this.sliceSettings = sliceSettings;
    }

    public boolean translucentBlocks() {
        return translucentBlocks;
    }

    public void setTranslucentBlocks(boolean translucentBlocks) {
        this.translucentBlocks = translucentBlocks;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public PasteMode pasteMode() {
        return pasteMode;
    }

    public void setPasteMode(PasteMode pasteMode) {
        this.pasteMode = pasteMode;
    }

    public boolean isApplied() {
        return applied;
    }

    public void setApplied(boolean applied) {
        this.applied = applied;
    }

    /** Records a finished paste, which a later undo targets. */
    public void setAppliedSession(long sessionId, int placed) {
        // This also marks the object as applied.
        this.applied = true;
        this.appliedSessionId = sessionId;
        // A paste placing 0 blocks still records its session.
        this.appliedBlockCount = placed;
    }

    /** The paste an undo would revert, or -1 when none was made in this session. */
    public long appliedSessionId() {
        return appliedSessionId;
    }

    public int appliedBlockCount() {
        return appliedBlockCount;
    }

    public ActiveJob activeJob() {
        return activeJob;
    }

    public void setActiveJob(ActiveJob activeJob) {
        this.activeJob = activeJob;
    }

    public boolean isBusy() {
        // Busy exactly while a job is set. Clearing the job is the caller's duty.
        return activeJob != null;
    }
}
