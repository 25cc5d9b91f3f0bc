package pribevo.ots.client.scene.persist;

import java.util.Map;
import java.util.Optional;

import pribevo.ots.client.api.ClientEntitlements;
import pribevo.ots.client.platform.ClientPlatform;
import pribevo.ots.client.scene.OtsClientState;
import pribevo.ots.client.telemetry.Telemetry;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Drives save and restore of the client scene for the lifetime of a connection.
 *
 * <p>On every client tick it detects which world we are in. On entering a world it reads that
 * world's save, applies it and kicks off re-imports. While in a world it autosaves
 * periodically, and on disconnect it saves one final time. Saves are kept per world.
 */
public final class ScenePersistence {
    /**
     * Interval between autosave attempts; an attempt writes only if the encoded JSON changed.
     */
    private static final long AUTOSAVE_INTERVAL_MS = 10_000;

    /** Null when no world is active. */
    private static String worldId;
    /** The last JSON written for the active world, to skip no-op rewrites. */
    private static String lastSavedJson;
    private static long lastAutosaveMillis;
    /**
     * Count of non-applied restored objects to report once entitlements resolve, or 0 when
     * no PRO downgrade notice is pending. Set on world entry; cleared once shown, or when
     * the player is confirmed PRO.
     */
    private static int pendingProNoticeObjects;

    private ScenePersistence() {
    }

    /** Registers the per-tick world watcher. Call once at client init. */
    public static void init() {
        ClientPlatform.get().onClientTickEnd(ScenePersistence::onEndClientTick);
    }

    /**
     * Flushes the active world's scene one final time and clears the active world, so a later
     * re-entry or a different world is detected as a change.
     */
    public static void onDisconnect() {
        // Saves before clearing the world id, because save() does nothing once it is null.
        save();
        worldId = null;
        lastSavedJson = null;
        pendingProNoticeObjects = 0;
    }

    private static void onEndClientTick(Minecraft client) {
        Optional<String> current = SceneWorldId.current(client);
        if (current.isEmpty()) {
            return; // Not in a world.
        }
        // A change of world id, including the first tick after a disconnect reset it to null,
        // restores that world's scene.
        if (!current.get().equals(worldId)) {
            enterWorld(current.get());
        }
        // Called every tick so the notice goes out on whichever later tick the tier becomes known.
        maybeSendProNotice(client);
        long now = System.currentTimeMillis();
        // The first tick in a session saves at once, because the last autosave time starts at 0.
        if (now - lastAutosaveMillis >= AUTOSAVE_INTERVAL_MS) {
            lastAutosaveMillis = now;
            save();
        }
    }

    /** Restores the world's save and starts re-importing its sources. */
    private static void enterWorld(String id) {
        worldId = id;
        // Cleared so the first save in the new world is always written, even if its JSON matches
        // the old world's.
        lastSavedJson = null;
        pendingProNoticeObjects = 0;
        SceneStore.read(id).flatMap(SceneCodec::decode).ifPresent(file -> {
            SceneRestorer.restore(file);
            // Only saves made as PRO can need the downgrade notice; the count covers objects not
            // yet applied.
            if (file.pro()) {
                pendingProNoticeObjects = (int) file.objects().stream().filter(dto -> !dto.applied()).count();
            }
        });
    }

    /**
     * Sends the deferred PRO downgrade notice once entitlements resolve. While the tier is
     * unknown it keeps waiting; once known it either reports the downgrade or, for a
     * confirmed PRO player, discards the pending notice.
     */
    private static void maybeSendProNotice(Minecraft client) {
        // Waits while the tier is unknown; returning early keeps the pending count for a later
        // tick.
        if (pendingProNoticeObjects == 0 || !ClientEntitlements.isTierKnown()) {
            return;
        }
        if (ClientEntitlements.isPro()) {
            pendingProNoticeObjects = 0;
            return;
        }
        if (client.player == null) {
            return; // Tier resolved but no player yet; defer until one is present.
        }
        client.player.sendSystemMessage(Component.literal(
                "§6PRO§7 features inaccessible, regenerating...§r"));
        Telemetry.emit("mod_scene_pro_downgrade", Map.of("object_count", pendingProNoticeObjects));
        pendingProNoticeObjects = 0;
    }

    /** Writes the active world's scene, but only when it actually changed. */
    private static void save() {
        if (worldId == null) {
            return;
        }
        String json = SceneCodec.encode(OtsClientState.objects(), ClientEntitlements.isPro());
        // An unchanged scene skips the disk write; this comparison relies on encoding being
        // deterministic.
        if (json.equals(lastSavedJson)) {
            return;
        }
        SceneStore.write(worldId, json);
        lastSavedJson = json;
    }
}
