/*
 * Wires the client side together at startup. initClient creates the working folders and workers,
 * then sets up the scene pipeline, persistence, renderers, keybinds, HUD and commands. After that
 * it hooks per-tick controllers and a disconnect handler into the client platform. The disconnect
 * handler clears per-session state but leaves every registration in place for the next connection.
 */
package pribevo.ots.client;

import pribevo.ots.client.api.AiGenerationTracker;
import pribevo.ots.client.api.ClientEntitlements;
import pribevo.ots.client.atlas.AtlasDumpCommand;
import pribevo.ots.client.atlas.RuntimeAtlasBuilder;
import pribevo.ots.client.command.OtsRootCommand;
import pribevo.ots.client.gizmo.GizmoController;
import pribevo.ots.client.gizmo.GizmoKeybinds;
import pribevo.ots.client.gizmo.GizmoRenderer;
import pribevo.ots.client.io.ImagesFolder;
import pribevo.ots.client.io.ImportFolder;
import pribevo.ots.client.io.ObjectsFolder;
import pribevo.ots.client.io.PalettesFolder;
import pribevo.ots.client.mask.MaskController;
import pribevo.ots.client.mask.MaskKeybinds;
import pribevo.ots.client.net.ApplyClientNetworking;
import pribevo.ots.client.net.ApplyClientSession;
import pribevo.ots.client.net.UndoClientSession;
import pribevo.ots.client.pick.GhostBlockOutlineRenderer;
import pribevo.ots.client.platform.ClientPlatform;
import pribevo.ots.client.render.GhostRenderer;
import pribevo.ots.client.scene.OtsClientState;
import pribevo.ots.client.scene.SceneObjectPipeline;
import pribevo.ots.client.scene.persist.ScenePersistence;
import pribevo.ots.client.telemetry.Telemetry;
import pribevo.ots.client.ui.ObjectManagerScreenController;
import pribevo.ots.client.ui.SliceKeybinds;
import pribevo.ots.client.ui.SliceViewerController;
import pribevo.ots.client.ui.UiKeybinds;
import pribevo.ots.client.ui.hud.AiGenerationHud;
import pribevo.ots.client.worker.OtsWorkers;
import pribevo.ots.platform.Platform;

public final class OtsClient {

    private OtsClient() {}

    public static void initClient() {
        ImportFolder.init();
        ImagesFolder.init();
        ObjectsFolder.init();
        PalettesFolder.init();
        OtsWorkers.init();
        SceneObjectPipeline.init();
        ScenePersistence.init();
        GhostRenderer.init();
        GhostBlockOutlineRenderer.init();
        GizmoKeybinds.init();
        GizmoRenderer.init();
        MaskKeybinds.init();
        UiKeybinds.init();
        AiGenerationHud.init();
        SliceKeybinds.init();
        RuntimeAtlasBuilder.init();
        OtsRootCommand.init();

        ClientEntitlements.init();
        Telemetry.init();
        // The atlas dump command is registered only when the platform reports a development
        // environment, so regular installs never get it.
        if (Platform.get().isDevelopmentEnvironment()) {
            AtlasDumpCommand.init();
        }

        ApplyClientNetworking.init();

        // Each controller's tick runs at the end of every client tick. None of these callbacks is
        // removed on disconnect; the controllers are only reset.
        ClientPlatform.get().onClientTickEnd(GizmoController::tick);
        ClientPlatform.get().onClientTickEnd(MaskController::tick);
        ClientPlatform.get().onClientTickEnd(ObjectManagerScreenController::tick);
        ClientPlatform.get().onClientTickEnd(SliceViewerController::tick);
        // ScenePersistence.onDisconnect is called before OtsClientState and the renderers are
        // reset. AiGenerationTracker.reset stops job and token polling and forgets session jobs,
        // pending submissions and the loaded model catalog, but keeps the cached token balance.
        // Telemetry is flushed last and asynchronously.
        ClientPlatform.get().onClientDisconnect(() -> {
            ScenePersistence.onDisconnect();
            OtsClientState.reset();
            GhostRenderer.reset();
            GizmoController.reset();
            MaskController.reset();
            ApplyClientSession.reset();
            UndoClientSession.reset();
            AiGenerationTracker.reset();
            Telemetry.flushAsync();
        });
    }
}
