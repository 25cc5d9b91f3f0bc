/*
 * Checks that starting the test host brings the mod up as Fabric would, then checks what the
 * common init registered. The host starts once for the whole class, and both tests only read the
 * state that start leaves behind. Clientbound payload types are looked up only in the payload
 * registry. Serverbound types must also have a global receiver.
 */
package pribevo.ots;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pribevo.ots.client.io.ImportFolder;
import pribevo.ots.fabric.FabricPlatform;
import pribevo.ots.fabric.OtsFabric;
import pribevo.ots.fabric.client.OtsFabricClient;
import pribevo.ots.net.ApplyAckPayload;
import pribevo.ots.net.ApplyBeginPayload;
import pribevo.ots.net.ApplyChunkAckPayload;
import pribevo.ots.net.ApplyChunkPayload;
import pribevo.ots.net.ApplyDonePayload;
import pribevo.ots.net.ApplyProgressPayload;
import pribevo.ots.net.UndoBeginPayload;
import pribevo.ots.platform.Platform;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The start: the launcher runs the entrypoints fabric.mod.json names, and the common init wires up the apply protocol. */
class OtsStartTest {

    /**
     * JUnit 5 runs this static method once before any test in the class, so both tests share one
     * started host.
     */
    @BeforeAll
    static void startHost() throws IOException {
        Launcher.start(Files.createTempDirectory("ots-start"));
    }

    @Test
    void startRunsTheEntrypointsNamedInFabricModJson() {
        FabricLoader loader = FabricLoader.getInstance();
        // Comparing whole lists of classes means an extra or repeated entrypoint fails the check,
        // not just a missing one.
        assertEquals(List.of(OtsFabric.class),
                loader.getEntrypoints("main", ModInitializer.class).stream().map(Object::getClass).toList());
        assertEquals(List.of(OtsFabricClient.class),
                loader.getEntrypoints("client", ClientModInitializer.class).stream().map(Object::getClass).toList());
        // The platform comes from the services file; the common init wrote the server config there, and
        // the client init made the models folder.
        assertInstanceOf(FabricPlatform.class, Platform.get());
        assertTrue(Files.isRegularFile(loader.getConfigDir().resolve("ots-server.json")));
        assertTrue(Files.isDirectory(ImportFolder.directory()));
    }

    @Test
    void commonInitRegistersThePayloadsAndTheServerHandlers() {
        for (CustomPacketPayload.Type<?> type : List.of(
                ApplyAckPayload.TYPE, ApplyChunkAckPayload.TYPE, ApplyProgressPayload.TYPE, ApplyDonePayload.TYPE)) {
            // The type id doubles as the failure message, so a failure names the payload that was
            // not registered.
            assertTrue(PayloadTypeRegistry.clientboundPlay().isRegistered(type.id()), type.id().toString());
        }
        for (CustomPacketPayload.Type<?> type : List.of(ApplyBeginPayload.TYPE, ApplyChunkPayload.TYPE, UndoBeginPayload.TYPE)) {
            assertTrue(PayloadTypeRegistry.serverboundPlay().isRegistered(type.id()), type.id().toString());
            // FabricPlatform.registerServerbound registers the codec and then the receiver, so
            // each serverbound type is checked for both.
            assertTrue(ServerPlayNetworking.hasReceiver(type.id()), type.id().toString());
        }
    }
}
