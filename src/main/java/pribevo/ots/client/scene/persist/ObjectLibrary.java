package pribevo.ots.client.scene.persist;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import pribevo.ots.Ots;
import pribevo.ots.client.api.ClientEntitlements;
import pribevo.ots.client.io.ObjectThumbnails;
import pribevo.ots.client.io.ObjectsFolder;
import pribevo.ots.client.scene.ObjectSpawner;
import pribevo.ots.client.scene.OtsClientState;
import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.core.thumbnail.GridThumbnails;
import pribevo.ots.core.thumbnail.ThumbnailImage;
import pribevo.ots.platform.Platform;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * The object library under {@code ots/objects/}: an object saved as a one-object scene file with
 * a thumbnail beside it, and spawned back at the crosshair.
 */
public final class ObjectLibrary {
    private ObjectLibrary() {
    }

    /**
     * Saves the object, with its active masks baked when {@code bakeMasks} is set, and returns the
     * file name relative to the objects folder. An existing file is never overwritten.
     */
    public static String save(SceneObject object, boolean bakeMasks) throws IOException {
        // The same encoding as a scene copy, so a library save bakes masks exactly as a duplicate
        // does.
        String json = SceneCodec.encodeLibraryObject(object, ClientEntitlements.isPro(), bakeMasks);
        // Since no file is ever overwritten, the thumbnail and the caller use the returned name,
        // not the object's name.
        String fileName = ObjectsFolder.write(object.name(), json);
        // The thumbnail shows the blocks, or the voxels while the blocks are still being made.
        ThumbnailImage thumbnail = object.blocks() != null
                ? GridThumbnails.ofBlocks(object.blocks(), ObjectThumbnails.SAVED_SIZE)
                : object.voxels() != null ? GridThumbnails.ofVoxels(object.voxels(), ObjectThumbnails.SAVED_SIZE)
                : null;
        // An object with neither blocks nor voxels yet is saved without a thumbnail.
        if (thumbnail != null) {
            try {
                ObjectThumbnails.write(fileName, thumbnail);
            } catch (IOException e) {
                // The object is saved already; the library just shows it without a picture.
                Ots.LOGGER.error("Failed to write the thumbnail of {}", fileName, e);
            }
        }
        return fileName;
    }

    /**
     * Adds a saved object to the scene at the crosshair, selects it and starts loading its
     * source. False when the file is missing or unreadable.
     */
    public static boolean spawn(Minecraft client, String fileName) {
        Path path = ObjectsFolder.resolve(fileName);
        // An invalid path returns false without reading anything.
        if (!ObjectsFolder.isValidObjectPath(path)) {
            return false;
        }
        Optional<SceneFileDto> file;
        try {
            file = SceneCodec.decode(Files.readString(path));
        } catch (IOException e) {
            Ots.LOGGER.error("Failed to read the saved object {}", path, e);
            return false;
        }
        // An unparsable file and a file with no objects are both refused.
        if (file.isEmpty() || file.get().objects().isEmpty()) {
            return false;
        }
        // Only the first object is spawned; any others in the file are ignored.
        SceneFileDto.SceneObjectDto dto = file.get().objects().getFirst();
        SceneObject object = SceneCodec.fromDto(dto);
        BlockPos pos = ObjectSpawner.crosshairBlock(client);
        object.position().set(pos.getX(), pos.getY(), pos.getZ());
        object.initialPosition().set(pos.getX(), pos.getY(), pos.getZ());
        // A library object is a new placement, whatever state the saved one was in.
        object.setApplied(false);
        object.setVisible(true);
        // As in a scene restore, a save from another version is noted on the object.
        if (dto.modVersion() != null && !dto.modVersion().equals(Platform.get().modVersion())) {
            object.setLoadedFromVersion(dto.modVersion());
        }
        OtsClientState.addObject(object);
        OtsClientState.select(object.id());
        // Unlike a duplicate, a spawned object has no loaded source to share, so it always imports
        // its own.
        SceneRestorer.startSourceImport(object);
        return true;
    }
}
