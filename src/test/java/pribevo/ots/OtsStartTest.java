package pribevo.ots;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Backend;
import host.Launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pribevo.ots.fabric.FabricPlatform;
import pribevo.ots.fabric.OtsFabric;
import pribevo.ots.net.ApplyAckPayload;
import pribevo.ots.net.ApplyBeginPayload;
import pribevo.ots.net.ApplyChunkAckPayload;
import pribevo.ots.net.ApplyChunkPayload;
import pribevo.ots.net.ApplyDonePayload;
import pribevo.ots.net.ApplyProgressPayload;
import pribevo.ots.net.PasteMode;
import pribevo.ots.net.UndoBeginPayload;
import pribevo.ots.platform.Platform;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The start: the launcher runs the entrypoints fabric.mod.json names, and the common init wires up the apply protocol. */
class OtsStartTest {

    @BeforeAll
    static void startHost() throws IOException {
        Path gameDir = Files.createTempDirectory("ots-start");
        // Once the client joins, it reaches this stand-in and never the address the code names.
        Backend.start(0).pointClientConfig(gameDir);
        Launcher.start(gameDir);
    }

    @Test
    void startRunsTheMainEntrypointNamedInFabricModJson() {
        List<ModInitializer> main = FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class);
        assertEquals(List.of(OtsFabric.class), main.stream().map(Object::getClass).toList());
        // The platform comes from the services file, and the common init wrote the server config there.
        assertInstanceOf(FabricPlatform.class, Platform.get());
        assertTrue(Files.isRegularFile(FabricLoader.getInstance().getConfigDir().resolve("ots-server.json")));
    }

    @Test
    void commonInitRegistersThePayloadsAndTheServerHandlers() {
        for (CustomPacketPayload.Type<?> type : List.of(
                ApplyAckPayload.TYPE, ApplyChunkAckPayload.TYPE, ApplyProgressPayload.TYPE, ApplyDonePayload.TYPE)) {
            assertTrue(PayloadTypeRegistry.clientboundPlay().isRegistered(type.id()), type.id().toString());
        }
        for (CustomPacketPayload.Type<?> type : List.of(ApplyBeginPayload.TYPE, ApplyChunkPayload.TYPE, UndoBeginPayload.TYPE)) {
            assertTrue(PayloadTypeRegistry.serverboundPlay().isRegistered(type.id()), type.id().toString());
            assertTrue(ServerPlayNetworking.hasReceiver(type.id()), type.id().toString());
        }
        // The client's gate before an apply: the server it joined receives apply_begin.
        assertTrue(ClientPlayNetworking.canSend(ApplyBeginPayload.TYPE));
        ApplyBeginPayload begin = new ApplyBeginPayload(42L, new BlockPos(1, -2, 3), 5, 1, PasteMode.KEEP_SOLID);
        assertEquals(begin, PayloadTypeRegistry.serverboundPlay().transfer(begin));
    }
}
