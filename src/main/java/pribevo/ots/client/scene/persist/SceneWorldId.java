package pribevo.ots.client.scene.persist;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.storage.LevelResource;

/// Identifies the world the mod is currently in, used to key the per-world scene store.
public final class SceneWorldId {
    private SceneWorldId() {
    }

    /// Returns a stable id for the current session, or empty when not in a world. Singleplayer
    /// worlds key off the save directory name; multiplayer servers key off their address.
    public static Optional<String> current(Minecraft client) {
        // No level means the client is on a menu screen, so there is nothing to key a scene by.
        if (client.level == null) {
            return Optional.empty();
        }

        if (client.isLocalServer()) {
            IntegratedServer server = client.getSingleplayerServer();
            return server == null
                ? Optional.empty()
                : Optional.of("sp_" + server.getWorldPath(LevelResource.ROOT).normalize().getFileName());
        }

        ServerData serverData = client.getCurrentServer();
        return serverData == null
            ? Optional.empty()
            : Optional.of("mp_" + serverData.ip);
    }

    /// Reduces a world id to a safe file name, keeping the readable prefix plus a hash of the
    /// original so distinct ids are unlikely to collide after sanitisation.
    public static String toFileName(String worldId) {
        // Every run of other characters becomes one underscore, so "mp_a:b" and "mp_a/b" both give
        // "mp_a_b"; the hash suffix tells them apart.
        String safe = worldId.replaceAll("[^a-zA-Z0-9._-]+", "_");
        // The hash is taken from the raw id, not the sanitised one, and hex may be up to eight
        // characters.
        return safe + "-" + Integer.toHexString(worldId.hashCode()) + ".json";
    }
}
