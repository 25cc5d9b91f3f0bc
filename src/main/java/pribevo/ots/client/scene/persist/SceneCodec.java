/*
 * Converts the client scene to and from pretty-printed JSON through the SceneFileDto records,
 * using one shared Gson instance. Saving maps each SceneObject to a SceneObjectDto through the
 * toDto overloads and wraps them with the current format version and the PRO flag. Loading runs
 * decode first, which rejects unreadable or newer files and strips null objects, and then fromDto
 * for each object. fromDto fills anything absent or unrecognised through the floatOr, intOr,
 * booleanOr, enumOr and vec3 fallbacks. Modifier settings are stored as nested JSON trees and read
 * back into the concrete class chosen by the saved kind name.
 */
package pribevo.ots.client.scene.persist;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import pribevo.ots.Ots;
import pribevo.ots.client.atlas.PalettePreset;
import pribevo.ots.client.scene.OtsClientState;
import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.client.scene.SliceMode;
import pribevo.ots.client.scene.SliceSettings;
import pribevo.ots.client.scene.ViewMode;
import pribevo.ots.client.scene.persist.SceneFileDto.BlockModifierDto;
import pribevo.ots.client.scene.persist.SceneFileDto.MaskDto;
import pribevo.ots.client.scene.persist.SceneFileDto.SceneObjectDto;
import pribevo.ots.client.scene.persist.SceneFileDto.VoxelModifierDto;
import pribevo.ots.core.block.BlockifySettings;
import pribevo.ots.core.block.modifiers.BlockModifier;
import pribevo.ots.core.block.modifiers.BlockModifierInstance;
import pribevo.ots.core.block.modifiers.BlockModifierKind;
import pribevo.ots.core.block.modifiers.ReplaceModifier;
import pribevo.ots.core.mask.MaskOp;
import pribevo.ots.core.mask.MaskPolygon;
import pribevo.ots.core.mask.SourceMask;
import pribevo.ots.core.splat.SplatVoxeliseSettings;
import pribevo.ots.core.voxel.VoxelBlendMode;
import pribevo.ots.core.voxel.VoxeliseAlgorithm;
import pribevo.ots.core.voxel.VoxeliseSettings;
import pribevo.ots.core.voxel.interior.HoleHandling;
import pribevo.ots.core.voxel.interior.InteriorFill;
import pribevo.ots.core.voxel.interior.InteriorSettings;
import pribevo.ots.core.voxel.modifiers.AmbientOcclusionModifier;
import pribevo.ots.core.voxel.modifiers.BlurModifier;
import pribevo.ots.core.voxel.modifiers.ClusteringModifier;
import pribevo.ots.core.voxel.modifiers.ContrastModifier;
import pribevo.ots.core.voxel.modifiers.DitheringModifier;
import pribevo.ots.core.voxel.modifiers.EdgeHighlightModifier;
import pribevo.ots.core.voxel.modifiers.HsvModifier;
import pribevo.ots.core.voxel.modifiers.KuwaharaModifier;
import pribevo.ots.core.voxel.modifiers.MedianCutModifier;
import pribevo.ots.core.voxel.modifiers.NoiseModifier;
import pribevo.ots.core.voxel.modifiers.PaletteModifier;
import pribevo.ots.core.voxel.modifiers.QuantisationModifier;
import pribevo.ots.core.voxel.modifiers.RemapModifier;
import pribevo.ots.core.voxel.modifiers.SharpeningModifier;
import pribevo.ots.core.voxel.modifiers.VoxelModifier;
import pribevo.ots.core.voxel.modifiers.VoxelModifierInstance;
import pribevo.ots.core.voxel.modifiers.VoxelModifierKind;
import pribevo.ots.net.PasteMode;
import pribevo.ots.platform.Platform;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Encodes and decodes the scene save file. An unreadable file is logged and treated as no
 * saved scene. The parameter blobs nest as {@code JsonObject}s so each modifier type's own
 * settings round-trip through its ordinary Gson schema.
 */
public final class SceneCodec {
    /**
     * A single instance serves both the whole file and the nested modifier parameter trees. It has
     * no custom adapters, so every saved type goes through Gson's default reflective mapping.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private SceneCodec() {
    }

    /** Encodes the whole scene. */
    public static String encode(List<SceneObject> objects, boolean pro) {
        // The one-argument toDto saves each object's own active and baked masks unchanged.
        List<SceneObjectDto> dtos = objects.stream().map(SceneCodec::toDto).toList();
        // The file is always stamped with the newest format version this build knows, and the PRO
        // flag is stored once for the whole file rather than per object.
        return GSON.toJson(new SceneFileDto(SceneFileDto.FORMAT_VERSION, pro, dtos));
    }

    /**
     * Encodes a single object as an ordinary scene file. When {@code bakeMasks} is set, its
     * active masks are saved as baked masks.
     */
    public static String encodeLibraryObject(SceneObject object, boolean pro, boolean bakeMasks) {
        // With baking on, the active list is emptied and the former active masks are appended
        // after the existing baked ones. For example, 2 baked and 3 active masks become 0 active
        // and 5 baked, with the original 2 first.
        List<SourceMask> keepMasks = bakeMasks ? List.of() : object.masks();
        List<SourceMask> allBaked = bakeMasks
                ? Stream.concat(object.bakedMasks().stream(), object.masks().stream()).toList()
                : object.bakedMasks();
        // Wrapping the object in a one-element scene file lets the same decode and fromDto path
        // read a library object back.
        return GSON.toJson(new SceneFileDto(SceneFileDto.FORMAT_VERSION, pro,
                List.of(toDto(object, keepMasks, allBaked))));
    }

    /** Decodes a scene file, or empty when it cannot be read or is from a newer format. */
    public static Optional<SceneFileDto> decode(String json) {
        SceneFileDto file;
        try {
            file = GSON.fromJson(json, SceneFileDto.class);
        } catch (JsonParseException e) {
            // JsonParseException covers both malformed JSON and values of the wrong type, so
            // either case yields an empty result instead of propagating.
            Ots.LOGGER.error("Failed to parse a scene file, ignoring it.", e);
            return Optional.empty();
        }
        // Gson returns null rather than throwing when the input is empty, so this check catches a
        // blank save.
        if (file == null) {
            return Optional.empty();
        }
        // Files with an equal or older version are accepted, and fields they lack are filled in
        // later by fromDto. For example, a file marked 10 is rejected while this build reads up to
        // 9.
        if (file.formatVersion() > SceneFileDto.FORMAT_VERSION) {
            Ots.LOGGER.warn("Scene file has format version {} (this mod reads up to {}), ignoring it.",
                    file.formatVersion(), SceneFileDto.FORMAT_VERSION);
            return Optional.empty();
        }
        // A missing objects array becomes an empty list, and null array entries are removed so
        // fromDto never receives a null DTO. The file is rebuilt so that the cleaned list replaces
        // the parsed one.
        List<SceneObjectDto> objects = file.objects() == null ? List.of() : file.objects().stream()
                .filter(Objects::nonNull)
                .toList();
        return Optional.of(new SceneFileDto(file.formatVersion(), file.pro(), objects));
    }

    /** Builds a {@link SceneObject} from its saved form, with any missing field defaulted. */
    public static SceneObject fromDto(SceneObjectDto dto) {
        // A missing position falls back to the origin. A missing initial position falls back to a
        // copy of the restored position, so the two never share one vector.
        Vector3d position = vec3(dto.position(), new Vector3d());
        Vector3d initialPosition = vec3(dto.initialPosition(), position);
        String name = dto.name() == null ? "Restored object" : dto.name();
        // The ID comes fresh from OtsClientState.nextId, because IDs are not part of the save. The
        // constructor receives only the initial position, so the current position is applied
        // separately on the next line.
        SceneObject object = new SceneObject(OtsClientState.nextId(), name, null, initialPosition);
        object.position().set(position);
        float[] rotation = dto.rotation();
        // An array of any other length is ignored, and the object keeps the rotation its
        // constructor set. Component order is x, y, z, w, matching what toDto writes.
        if (rotation != null && rotation.length == 4) {
            object.rotation().set(rotation[0], rotation[1], rotation[2], rotation[3]);
        }
        float[] scale = dto.scale();
        if (scale != null && scale.length == 3) {
            object.setScale(new Vector3f(scale[0], scale[1], scale[2]));
        }
        float[] origin = dto.origin();
        if (origin != null && origin.length == 3) {
            object.origin().set(origin[0], origin[1], origin[2]);
        }
        // Primitive DTO fields such as this one, seed and the block-count values have no per-field
        // fallback, so whatever value Gson produced is used directly.
        object.setScaleLinked(dto.scaleLinked());

        // Only the two enum names fall back to the defaults here. textureAreaSampling and
        // normalBias are primitives and are taken as read.
        VoxeliseSettings voxeliseDefaults = VoxeliseSettings.defaults();
        object.setSeed(dto.seed());
        object.setVoxeliseSettings(new VoxeliseSettings(
                enumOr(VoxeliseAlgorithm.class, dto.voxeliseAlgorithm(), voxeliseDefaults.algorithm()),
                dto.textureAreaSampling(), dto.normalBias(),
                enumOr(VoxelBlendMode.class, dto.blendMode(), voxeliseDefaults.blendMode())));
        SplatVoxeliseSettings splatDefaults = SplatVoxeliseSettings.defaults();
        // The splat floats are boxed, so a file that lacks them gets the defaults. splatHollow is
        // primitive and is used as read.
        object.setSplatVoxeliseSettings(new SplatVoxeliseSettings(
                floatOr(dto.splatSigma(), splatDefaults.sigma()),
                floatOr(dto.splatDensityThreshold(), splatDefaults.densityThreshold()),
                floatOr(dto.splatOutlierTrim(), splatDefaults.outlierTrim()),
                dto.splatHollow(),
                enumOr(VoxelBlendMode.class, dto.splatBlendMode(), splatDefaults.blendMode())));
        InteriorSettings interiorDefaults = InteriorSettings.defaults();
        // Every interior field is boxed or a string, so a file without any of them restores
        // exactly InteriorSettings.defaults().
        object.setInteriorSettings(new InteriorSettings(
                enumOr(HoleHandling.class, dto.holeHandling(), interiorDefaults.holeHandling()),
                intOr(dto.holeRadius(), interiorDefaults.radius()),
                booleanOr(dto.fillInterior(), interiorDefaults.fillInterior()),
                enumOr(InteriorFill.class, dto.interiorFill(), interiorDefaults.fill()),
                intOr(dto.interiorFixedColour(), interiorDefaults.fixedColour()),
                booleanOr(dto.modifiersApplyToAllVoxels(), interiorDefaults.modifiersApplyToAllVoxels()),
                booleanOr(dto.removeHiddenVoxels(), interiorDefaults.removeHiddenVoxels())));
        // Active and baked masks go through the same parser, so one bad entry is dropped without
        // losing the rest of its list.
        object.setMasks(masksFromDto(dto.masks()));
        object.setBakedMasks(masksFromDto(dto.bakedMasks()));

        object.setVoxelModifiers(voxelModifiersFromDto(dto.voxelModifiers()));
        // A missing or unknown preset name selects PalettePreset.ALL.
        object.setPalettePreset(enumOr(PalettePreset.class, dto.palettePreset(), PalettePreset.ALL));

        List<String> paletteBlockNames = dto.paletteBlockNames() == null
                ? List.of() : List.copyOf(dto.paletteBlockNames());
        // A missing noise weight falls back to the BlockifySettings default.
        object.setBlockifySettings(new BlockifySettings(
                paletteBlockNames, floatOr(dto.blockTextureNoiseWeight(), BlockifySettings.DEFAULT_TEXTURE_NOISE_WEIGHT)));
        object.setMinBlockCountEnabled(dto.minBlockCountEnabled());
        object.setMinBlockCountValue(dto.minBlockCountValue());
        object.setMaxUniqueBlocksEnabled(dto.maxUniqueBlocksEnabled());
        object.setMaxUniqueBlocksValue(dto.maxUniqueBlocksValue());
        object.setBlockModifiers(blockModifiersFromDto(dto.blockModifiers()));

        // A missing or unknown name gives BLOCKS for the view mode, OFF for the slice mode and
        // REPLACE_ALL for the paste mode. The slice layer is primitive and is used as read.
        object.setViewMode(enumOr(ViewMode.class, dto.viewMode(), ViewMode.BLOCKS));
        object.setSliceSettings(new SliceSettings(
                enumOr(SliceMode.class, dto.sliceMode(), SliceMode.OFF), dto.sliceLayer()));
        object.setPasteMode(enumOr(PasteMode.class, dto.pasteMode(), PasteMode.REPLACE_ALL));
        object.setTranslucentBlocks(dto.translucentBlocks());
        object.setVisible(dto.visible());
        object.setApplied(dto.applied());
        // Only the path is restored here. The geometry is loaded later from this path by
        // SceneRestorer.startSourceImport.
        object.setSourcePath(dto.sourcePath());
        return object;
    }

    private static SceneObjectDto toDto(SceneObject object) {
        // encodeLibraryObject uses the three-argument form directly when it needs to swap in baked
        // masks.
        return toDto(object, object.masks(), object.bakedMasks());
    }

    /**
     * The running mod version is stamped on each object, and SceneRestorer compares it on load.
     * Enums are written with name() and read back through enumOr, so renaming a constant makes
     * older saves fall back to the default. The constructor arguments must follow SceneObjectDto's
     * component order exactly.
     */
    private static SceneObjectDto toDto(SceneObject object, List<SourceMask> masks, List<SourceMask> bakedMasks) {
        VoxeliseSettings voxelise = object.voxeliseSettings();
        SplatVoxeliseSettings splat = object.splatVoxeliseSettings();
        InteriorSettings interior = object.interiorSettings();
        SliceSettings slice = object.sliceSettings();
        return new SceneObjectDto(
                Platform.get().modVersion(),
                object.name(), object.sourcePath(),
                new double[]{object.position().x, object.position().y, object.position().z},
                new double[]{object.initialPosition().x, object.initialPosition().y, object.initialPosition().z},
                new float[]{object.rotation().x, object.rotation().y, object.rotation().z, object.rotation().w},
                new float[]{object.scale().x, object.scale().y, object.scale().z},
                new float[]{object.origin().x, object.origin().y, object.origin().z},
                object.scaleLinked(),
                object.seed(),
                voxelise.algorithm().name(), voxelise.textureAreaSampling(), voxelise.normalBias(),
                voxelise.blendMode().name(),
                splat.sigma(), splat.densityThreshold(), splat.outlierTrim(), splat.hollow(),
                splat.blendMode().name(),
                interior.holeHandling().name(), interior.radius(), interior.fillInterior(),
                interior.fill().name(), interior.fixedColour(),
                interior.modifiersApplyToAllVoxels(), interior.removeHiddenVoxels(),
                masks.stream().map(SceneCodec::toDto).toList(),
                bakedMasks.stream().map(SceneCodec::toDto).toList(),
                object.voxelModifiers().stream().map(SceneCodec::toDto).toList(),
                object.palettePreset().name(),
                object.blockifySettings().paletteBlockNames(), object.blockifySettings().textureNoiseWeight(),
                object.minBlockCountEnabled(), object.minBlockCountValue(),
                object.maxUniqueBlocksEnabled(), object.maxUniqueBlocksValue(),
                object.blockModifiers().stream().map(SceneCodec::toDto).toList(),
                object.viewMode().name(), slice.mode().name(), slice.layer(),
                object.pasteMode().name(), object.translucentBlocks(),
                object.isVisible(), object.isApplied());
    }

    private static MaskDto toDto(SourceMask mask) {
        // The points are cloned so the DTO does not share the polygon's array. The matrix is
        // copied into a fresh 16-float array in JOML's column-major order, which
        // Matrix4f.set(float[]) reads back in the same order.
        return new MaskDto(mask.op().name(), mask.enabled(), mask.polygon().points().clone(),
                mask.localToClip().get(new float[16]));
    }

    /** Rebuilds masks, dropping only the individual entries that no longer parse. */
    private static List<SourceMask> masksFromDto(List<MaskDto> dtos) {
        if (dtos == null) {
            return List.of();
        }
        List<SourceMask> masks = new ArrayList<>();
        for (MaskDto dto : dtos) {
            // A missing or unrecognised op name becomes null and the entry is skipped.
            MaskOp op = enumOr(MaskOp.class, dto.op(), null);
            if (op == null) {
                Ots.LOGGER.warn("Skipping unknown mask op '{}' in a scene file.", dto.op());
                continue;
            }
            // A polygon with fewer than 6 floats, or a matrix that is not exactly 16 floats,
            // cannot be rebuilt, so the entry is skipped.
            if (dto.polygon() == null || dto.polygon().length < 6
                    || dto.localToClip() == null || dto.localToClip().length != 16) {
                Ots.LOGGER.warn("Skipping a malformed mask in a scene file.");
                continue;
            }
            masks.add(new SourceMask(MaskPolygon.of(dto.polygon()),
                    new Matrix4f().set(dto.localToClip()), op, dto.enabled()));
        }
        // The result is unmodifiable, like the List.of() returned for a null input.
        return List.copyOf(masks);
    }

    private static VoxelModifierDto toDto(VoxelModifierInstance instance) {
        // The kind is derived from the modifier instance, and its settings are captured as a JSON
        // tree of the modifier's fields.
        VoxelModifierKind kind = VoxelModifierKind.of(instance.modifier());
        return new VoxelModifierDto(kind.name(), instance.enabled(),
                GSON.toJsonTree(instance.modifier()).getAsJsonObject());
    }

    /** Rebuilds modifiers, dropping entries of an unknown kind. */
    private static List<VoxelModifierInstance> voxelModifiersFromDto(List<VoxelModifierDto> dtos) {
        if (dtos == null) {
            return List.of();
        }
        List<VoxelModifierInstance> modifiers = new ArrayList<>();
        for (VoxelModifierDto dto : dtos) {
            VoxelModifierKind kind = enumOr(VoxelModifierKind.class, dto.kind(), null);
            if (kind == null) {
                Ots.LOGGER.warn("Skipping unknown voxel modifier kind '{}' in a scene file.", dto.kind());
                continue;
            }
            // Missing params give the kind's default modifier. Otherwise the tree is read into the
            // concrete class that classFor maps from the kind.
            VoxelModifier modifier = dto.params() == null
                    ? kind.createDefault()
                    : GSON.fromJson(dto.params(), classFor(kind));
            modifiers.add(new VoxelModifierInstance(modifier, dto.enabled()));
        }
        return List.copyOf(modifiers);
    }

    private static Class<? extends VoxelModifier> classFor(VoxelModifierKind kind) {
        // The switch has no default branch, so adding a VoxelModifierKind constant stops
        // compilation until it is mapped to a class here.
        return switch (kind) {
            case HSV -> HsvModifier.class;
            case CONTRAST -> ContrastModifier.class;
            case DITHERING -> DitheringModifier.class;
            case NOISE -> NoiseModifier.class;
            case QUANTISATION -> QuantisationModifier.class;
            case SHARPENING -> SharpeningModifier.class;
            case BLUR -> BlurModifier.class;
            case REMAP -> RemapModifier.class;
            case EDGE_HIGHLIGHT -> EdgeHighlightModifier.class;
            case AMBIENT_OCCLUSION -> AmbientOcclusionModifier.class;
            case CLUSTERING -> ClusteringModifier.class;
            case KUWAHARA -> KuwaharaModifier.class;
            case MEDIAN_CUT -> MedianCutModifier.class;
            case PALETTE -> PaletteModifier.class;
        };
    }

    private static BlockModifierDto toDto(BlockModifierInstance instance) {
        // The pattern switch has no default branch, so every permitted BlockModifier subtype needs
        // its own case. ReplaceModifier is currently the only one, and it is saved as REPLACE.
        return switch (instance.modifier()) {
            case ReplaceModifier ignored -> new BlockModifierDto(BlockModifierKind.REPLACE.name(),
                    instance.enabled(), instance.expanded(),
                    GSON.toJsonTree(instance.modifier()).getAsJsonObject());
        };
    }

    /** Rebuilds modifiers, dropping entries of an unknown kind. */
    private static List<BlockModifierInstance> blockModifiersFromDto(List<BlockModifierDto> dtos) {
        if (dtos == null) {
            return List.of();
        }
        List<BlockModifierInstance> modifiers = new ArrayList<>();
        for (BlockModifierDto dto : dtos) {
            BlockModifierKind kind = enumOr(BlockModifierKind.class, dto.kind(), null);
            if (kind == null) {
                Ots.LOGGER.warn("Skipping unknown block modifier kind '{}' in a scene file.", dto.kind());
                continue;
            }
            // As with voxel modifiers, missing params give the kind's default, and each new kind
            // needs a case in this switch.
            BlockModifier modifier = dto.params() == null ? kind.createDefault() : switch (kind) {
                case REPLACE -> GSON.fromJson(dto.params(), ReplaceModifier.class);
            };
            // The expanded flag is carried through alongside enabled, so the UI state of each
            // modifier also survives a save.
            modifiers.add(new BlockModifierInstance(modifier, dto.enabled(), dto.expanded()));
        }
        return List.copyOf(modifiers);
    }

    /**
     * The boxed DTO fields are null when absent from an older file, and this substitutes the
     * fallback before unboxing to avoid a NullPointerException.
     */
    private static float floatOr(Float value, float fallback) {
        return value == null ? fallback : value;
    }

    private static int intOr(Integer value, int fallback) {
        return value == null ? fallback : value;
    }

    private static boolean booleanOr(Boolean value, boolean fallback) {
        return value == null ? fallback : value;
    }

    /**
     * Enum.valueOf matches names exactly and is case-sensitive. For example, "blocks" throws
     * IllegalArgumentException and returns the fallback, while "BLOCKS" resolves.
     */
    private static <E extends Enum<E>> E enumOr(Class<E> type, String name, E fallback) {
        if (name == null) {
            return fallback;
        }
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    private static Vector3d vec3(double[] values, Vector3d fallback) {
        // The fallback is copied, so the returned vector is never the caller's own instance.
        return values != null && values.length == 3
                ? new Vector3d(values[0], values[1], values[2]) : new Vector3d(fallback);
    }
}
