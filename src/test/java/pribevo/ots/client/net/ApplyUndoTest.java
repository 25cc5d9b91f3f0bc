/*
 * Pastes imported objects into the integrated server's world and undoes them, comparing the
 * world's block map before and after each step. importAt writes the two-primitive GLB model under
 * a name, imports it, moves it to fixed coordinates and regenerates its blocks; targets then turns
 * its packed voxel keys into world positions and blocks. chatAfter clears the player's messages
 * before an action, so the first new chat line is that action's result, and await ticks the host
 * at most 400 times. Server limits are changed by rewriting the server config file and clearing
 * the cached config, and finally blocks restore the wide limits for later tests.
 */
package pribevo.ots.client.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import host.Launcher;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import pribevo.ots.TestModels;
import pribevo.ots.client.io.ImportFolder;
import pribevo.ots.client.platform.ClientPlatform;
import pribevo.ots.client.scene.ObjectSpawner;
import pribevo.ots.client.scene.OtsClientState;
import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.client.scene.SceneObjectPipeline;
import pribevo.ots.client.ui.ApplyAction;
import pribevo.ots.client.ui.ConfirmPasteScreen;
import pribevo.ots.client.ui.PasteSummary;
import pribevo.ots.client.ui.UndoAction;
import pribevo.ots.config.OtsServerConfig;
import pribevo.ots.core.block.BlockMesh;
import pribevo.ots.core.common.VoxelKey;
import pribevo.ots.net.ApplyBeginPayload;
import pribevo.ots.net.ApplyChunkPayload;
import pribevo.ots.net.ApplyEncoder;
import pribevo.ots.net.PasteMode;
import pribevo.ots.net.UndoBeginPayload;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Pasting an object into the world and undoing it, on the stand-in host started through the mod's
 * entrypoints: the player's actions, the payloads crossing their codecs, the server placing blocks
 * over ticks, the chat result. Each test pastes in its own place, away from the player's view.
 */
class ApplyUndoTest {

    @BeforeAll
    static void startHost() throws IOException {
        // One host in a fresh temporary directory serves every test in this class.
        Launcher.start(Files.createTempDirectory("ots-apply-test"));
    }

    @Test
    void replaceAllPlacesExactlyTheObjectsBlocksAndUndoRestoresThem() throws IOException {
        SceneObject object = importAt("cube", 100, 70, 100);
        // Computed after the move, so the expected positions reflect where the object now is.
        Map<BlockPos, Block> expected = targets(object);
        // One target holds a block already, which the paste replaces and the undo brings back.
        world().setBlock(expected.keySet().iterator().next(), state("stone"), 3);
        // Copied so that the snapshot is a separate map from whatever world().blocks() returns
        // later.
        Map<BlockPos, BlockState> before = new HashMap<>(world().blocks());

        // A parent screen is open, but a paste this small needs no confirmation.
        Screen parent = new Screen(Component.literal("parent")) { };
        // The placed count equals the number of targets, so the target that already held stone
        // still counts as placed.
        assertEquals("§aApplied 'cube': " + expected.size() + " blocks placed.§r",
                chatAfter(() -> ApplyAction.run(parent, object)));
        assertEquals(expected, changedSince(before));

        assertEquals("§aUndid 'cube': " + expected.size() + " blocks restored.§r", chatAfter(() -> UndoAction.run(object)));
        assertFalse(object.isApplied());
        // Equality with the snapshot shows the stone came back at its target and no other block
        // differs.
        assertEquals(before, world().blocks());
    }

    @Test
    void keepSolidLeavesSolidBlocksAndUndoRestoresTheRest() throws IOException {
        SceneObject object = importAt("crate", 200, 70, 100);
        object.setPasteMode(PasteMode.KEEP_SOLID);
        Map<BlockPos, Block> expected = targets(object);
        // Three targets in the map's iteration order; which ones does not matter, only that they
        // are targets.
        List<BlockPos> taken = expected.keySet().stream().limit(3).toList();
        // Stone and a slab have a collision shape and stay; short grass has none and is replaced.
        world().setBlock(taken.get(0), state("stone"), 3);
        world().setBlock(taken.get(1), state("oak_slab"), 3);
        world().setBlock(taken.get(2), state("short_grass"), 3);
        Map<BlockPos, BlockState> before = new HashMap<>(world().blocks());

        // Two of the three pre-filled targets are kept, so e.g. 40 targets give 38 placed and 2
        // skipped; the grass is replaced and counts as placed.
        assertEquals("§aApplied 'crate': " + (expected.size() - 2) + " blocks placed (§e2 skipped§r).§r",
                chatAfter(() -> ApplyAction.run(null, object)));
        // The stone and slab positions are left untouched by the paste, so they drop out of the
        // expected changes.
        expected.keySet().removeAll(taken.subList(0, 2));
        assertEquals(expected, changedSince(before));

        UndoAction.run(object);
        // Only the return to an unapplied, idle object is awaited here, not the chat line.
        await(() -> !object.isApplied() && !object.isBusy());
        assertEquals(before, world().blocks());
    }

    @Test
    void pasteOfTenThousandBlocksOrMoreAsksFirst() throws IOException {
        SceneObject object = importAt("tower", 300, 70, 300);
        // Four times the scale along each axis makes the model large enough to reach the confirm
        // threshold, which the assertion below checks rather than assumes.
        object.setUniformScale(object.scale().x * 4);
        SceneObjectPipeline.requestMeshRegen(object);
        await(() -> object.hasValidBlocks() && !object.isBusy());
        PasteSummary summary = PasteSummary.of(object);
        assertTrue(summary.blockCount() >= PasteSummary.CONFIRM_THRESHOLD);
        Map<BlockPos, BlockState> before = new HashMap<>(world().blocks());
        Screen parent = new Screen(Component.literal("parent")) { };
        // The parent is made the current screen so that Cancel and the confirmed paste can be
        // checked as returning to it.
        Minecraft.getInstance().gui.setScreen(parent);

        // Cancel goes back and pastes nothing; confirming pastes.
        ApplyAction.run(parent, object);
        // When the count reaches CONFIRM_THRESHOLD, ApplyAction opens the confirmation screen
        // instead of pasting.
        assertInstanceOf(ConfirmPasteScreen.class, Minecraft.getInstance().gui.screen());
        Launcher.run("click Cancel");
        assertSame(parent, Minecraft.getInstance().gui.screen());
        // Cancel leaves the object idle, so the second run starts from the same state.
        assertFalse(object.isBusy());
        ApplyAction.run(parent, object);
        // The button text embeds blockCountLabel, so the click target depends on the formatted
        // count.
        Launcher.run("click Paste " + summary.blockCountLabel() + " blocks");
        assertSame(parent, Minecraft.getInstance().gui.screen());
        await(() -> object.isApplied() && !object.isBusy());
        assertEquals(targets(object), changedSince(before));
        // Closing the screen keeps it from lingering into later tests.
        Minecraft.getInstance().gui.setScreen(null);
    }

    @Test
    void playerWithoutPermissionIsRefusedUnlessCreative() throws IOException {
        SceneObject object = importAt("statue", 300, 70, 100);
        Map<BlockPos, BlockState> before = new HashMap<>(world().blocks());
        Minecraft client = Minecraft.getInstance();
        // The server-side player with the client's UUID; its game mode and permission level are
        // what the server checks.
        ServerPlayer player = client.getSingleplayerServer().getPlayerList().getPlayer(client.player.getUUID());
        // Read from the loaded server config, so the test works one level below the configured
        // value and exactly at it.
        int level = OtsServerConfig.get().applyPermissionLevel();
        try {
            player.setCreative(false);
            player.setPermissionLevel(level - 1);
            assertEquals("§cApply rejected: You don't have permission to apply builds on this server.§r",
                    chatAfter(() -> ApplyAction.run(null, object)));
            // A refused apply leaves the object neither applied nor busy, and the world unchanged.
            assertFalse(object.isApplied() || object.isBusy());
            assertEquals(before, world().blocks());

            // The config lets creative players through at any level.
            player.setCreative(true);
            player.setPermissionLevel(0);
            ApplyAction.run(null, object);
            await(() -> object.isApplied() && !object.isBusy());
            // Creative is switched off while level 0 is still set, so the undo is refused even
            // though the paste was allowed.
            player.setCreative(false);
            assertEquals("§cUndo rejected: You don't have permission to undo builds on this server.§r",
                    chatAfter(() -> UndoAction.run(object)));
            // A refused undo keeps the object applied.
            assertTrue(object.isApplied());

            // The configured level is enough.
            player.setPermissionLevel(level);
            UndoAction.run(object);
            await(() -> !object.isApplied() && !object.isBusy());
        } finally {
            // Creative at level 4 is restored for the tests that follow, whether or not the
            // assertions passed.
            player.setCreative(true);
            player.setPermissionLevel(4);
        }
    }

    @Test
    void serverRefusesTooManyBlocksASecondTransferAndAnotherPlayersUndo() throws Exception {
        SceneObject object = importAt("crane", 400, 70, 100);
        int count = object.blocks().blocks().size();
        try {
            // 20000 blocks per tick and a maximum one below the object's size, e.g. 500 blocks
            // against a limit of 499.
            serverConfig(20000, count - 1);
            assertEquals("§cApply rejected: Too many blocks (" + count + " > " + (count - 1) + " limit).§r",
                    chatAfter(() -> ApplyAction.run(null, object)));
        } finally {
            // The wide limits written back here are the ones the other tests rely on.
            serverConfig(20000, 2000000);
        }

        // A transfer whose second chunk is still to come holds the player's one slot.
        BlockPos origin = new BlockPos(400, 70, 150);
        BlockPos next = new BlockPos(401, 70, 150);
        // One palette entry, stone, and two keys, (0,0,0) and (1,0,0) relative to the origin, with
        // a zero for each key in the third array.
        byte[] body = ApplyEncoder.encode(new int[] {Block.getId(state("stone"))},
                new long[] {VoxelKey.pack(0, 0, 0), VoxelKey.pack(1, 0, 0)}, new int[2]);
        // Session 1 announces two blocks sent in two chunks, so after only the first chunk the
        // transfer stays open.
        ClientPlatform.get().sendToServer(new ApplyBeginPayload(1L, origin, 2, 2, PasteMode.REPLACE_ALL));
        // The first 10 bytes of the encoded body form chunk 0, and the rest follow as chunk 1.
        ClientPlatform.get().sendToServer(new ApplyChunkPayload(1L, 0, Arrays.copyOf(body, 10)));
        assertEquals("§cApply rejected: A transfer is already in progress.§r", chatAfter(() -> ApplyAction.run(null, object)));
        // The second chunk completes session 1, freeing the slot.
        ClientPlatform.get().sendToServer(new ApplyChunkPayload(1L, 1, Arrays.copyOfRange(body, 10, body.length)));
        // Waiting on the second position and then checking the origin shows that both keys were
        // placed relative to the origin.
        await(() -> world().getBlockState(next).equals(state("stone")));
        assertEquals(state("stone"), world().getBlockState(origin));

        Map<BlockPos, BlockState> before = new HashMap<>(world().blocks());
        ApplyAction.run(null, object);
        await(() -> object.isApplied() && !object.isBusy());
        Map<BlockPos, BlockState> pasted = new HashMap<>(world().blocks());
        // Another player can't undo this player's paste; its owner still can.
        ServerPlayer other = new ServerPlayer(world(), new GameProfile(UUID.randomUUID(), "Other"));
        other.setCreative(true);
        // The undo is handed to the server thread as if the other player had sent it, naming this
        // object's applied session.
        Minecraft.getInstance().getSingleplayerServer().execute(() ->
                ServerPlayNetworking.receive(new UndoBeginPayload(2L, object.appliedSessionId()), other));
        // Three ticks give the server time to handle the request, after which the world must still
        // equal the pasted state.
        Launcher.tick(3);
        assertEquals(pasted, world().blocks());
        UndoAction.run(object);
        await(() -> !object.isApplied() && !object.isBusy());
        // The owner's undo restores the world to this snapshot, which already includes the stone
        // from session 1.
        assertEquals(before, world().blocks());
    }

    @Test
    void placementSpreadsOverTicksAndReportsProgress() throws Exception {
        SceneObject object = importAt("wall", 400, 70, 300);
        Set<BlockPos> targets = targets(object).keySet();
        int progress = 0;
        try {
            // 50 blocks per tick spreads the wall's placement over many ticks.
            serverConfig(50, 2000000);
            ApplyAction.run(null, object);
            int placed = 0;
            // Up to 200 ticks, stopping once the object is applied.
            for (int tick = 0; tick < 200 && !object.isApplied(); tick++) {
                Launcher.tick(1);
                // Counts the targets that are no longer air; the change from one tick to the next
                // must not exceed the configured 50.
                int now = (int) targets.stream().filter(pos -> !world().getBlockState(pos).isAir()).count();
                assertTrue(now - placed <= 50);
                placed = now;
                // The tracker's done count is read only while a job is active, and the largest
                // value seen is kept.
                if (object.isBusy()) progress = Math.max(progress, object.activeJob().tracker().done());
            }
        } finally {
            serverConfig(20000, 2000000);
        }
        // Progress comes every 20 ticks of placing: 1000 blocks at 50 a tick.
        assertEquals(1000, progress);
        // No messages are cleared first, so the result is taken as the newest chat line.
        assertEquals("§aApplied 'wall': " + targets.size() + " blocks placed.§r", lastChat());
    }

    @Test
    void pasteFarAlongZPlacesNothingElsewhere() throws IOException {
        // z 65541 is past the 16 bits a key holds per axis, and outside the stand-in's loaded area.
        SceneObject object = importAt("far", 0, 70, 65541);
        Map<BlockPos, BlockState> before = new HashMap<>(world().blocks());
        int count = object.blocks().blocks().size();
        // Every block is skipped, so the message shows 0 placed and all of the object's blocks
        // skipped.
        assertEquals("§aApplied 'far': 0 blocks placed (§e" + count + " skipped§r).§r", chatAfter(() -> ApplyAction.run(null, object)));
        // The world is unchanged, so none of the blocks landed anywhere else.
        assertEquals(before, world().blocks());
    }

    /** Writes the test model into the models folder, imports it, moves it to x y z and waits for its blocks. */
    private static SceneObject importAt(String name, int x, int y, int z) throws IOException {
        Files.createDirectories(ImportFolder.directory());
        // Every test imports the same two-primitive model; only the name differs.
        Files.write(ImportFolder.directory().resolve(name + ".glb"), TestModels.glbTwoPrimitives());
        ObjectSpawner.importFile(Minecraft.getInstance(), name + ".glb");
        // The import is recognised by a selected object with this name, and that selection is then
        // taken as the new object.
        await(() -> OtsClientState.selected().filter(object -> object.name().equals(name)).isPresent());
        SceneObject object = OtsClientState.selected().orElseThrow();
        // Blocks are awaited once after the import and again after the move and its regeneration.
        await(() -> object.hasValidBlocks() && !object.isBusy());
        // Integer coordinates, so the casts in targets lose nothing.
        object.position().set(x, y, z);
        SceneObjectPipeline.requestMeshRegen(object);
        await(() -> object.hasValidBlocks() && !object.isBusy());
        return object;
    }

    /** Where each of the object's blocks belongs in the world, and which block. */
    private static Map<BlockPos, Block> targets(SceneObject object) {
        BlockMesh blocks = object.blocks();
        Map<BlockPos, Block> targets = new HashMap<>();
        // Each packed key is a local cell, and adding the truncated position gives the world
        // BlockPos, e.g. key (1, 2, 0) at (100, 70, 100) gives (101, 72, 100); the block comes
        // from the atlas name for the packed id.
        blocks.blocks().forEach((key, packed) -> targets.put(
                new BlockPos(VoxelKey.unpackX(key) + (int) object.position().x,
                        VoxelKey.unpackY(key) + (int) object.position().y,
                        VoxelKey.unpackZ(key) + (int) object.position().z),
                state(blocks.atlas().getBlockName(BlockMesh.getBlockId(packed)).orElseThrow()).getBlock()));
        return targets;
    }

    private static Map<BlockPos, Block> changedSince(Map<BlockPos, BlockState> before) {
        Map<BlockPos, BlockState> now = world().blocks();
        // The union of both key sets catches positions that are present only before or only after
        // the action.
        Set<BlockPos> all = new HashSet<>(before.keySet());
        all.addAll(now.keySet());
        Map<BlockPos, Block> changed = new HashMap<>();
        for (BlockPos pos : all) {
            // States are compared by reference, which works because each block state is a single
            // shared instance; a key missing on one side reads as null.
            if (before.get(pos) != now.get(pos)) changed.put(pos, world().getBlockState(pos).getBlock());
        }
        return changed;
    }

    /**
     * Writes the server config with these limits, the other settings at their defaults. The host started before
     * this test could write it, so the loaded one is dropped to read the file again.
     */
    private static void serverConfig(int blocksPerTick, int maxApplyBlocks) throws Exception {
        // The JSON sets all four server settings, permission level 2 and creative allowed among
        // them, so every write also resets those two.
        Files.writeString(FabricLoader.getInstance().getConfigDir().resolve("ots-server.json"), "{\"blocksPerTick\":"
                + blocksPerTick + ",\"maxApplyBlocks\":" + maxApplyBlocks + ",\"applyPermissionLevel\":2,\"allowCreative\":true}");
        // setAccessible lets the test write the static field whatever its access modifier.
        Field cached = OtsServerConfig.class.getDeclaredField("cached");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    private static ServerLevel world() {
        // The overworld of the integrated server, where the pastes land.
        return Minecraft.getInstance().getSingleplayerServer().overworld();
    }

    private static BlockState state(String name) {
        // A bare name such as stone parses into the minecraft namespace.
        return BuiltInRegistries.BLOCK.getValue(Identifier.parse(name)).defaultBlockState();
    }

    private static String lastChat() {
        List<Component> messages = Minecraft.getInstance().player.messages();
        // Returns an empty string instead of throwing when there are no messages.
        return messages.isEmpty() ? "" : messages.getLast().getString();
    }

    /** Runs a player's action and waits for the chat line that ends it. */
    private static String chatAfter(Runnable action) {
        List<Component> messages = Minecraft.getInstance().player.messages();
        // Clearing and then awaiting on this same list only works if messages() returns the list
        // the client appends to.
        messages.clear();
        action.run();
        // Ends at the first new message; later lines are not waited for.
        await(() -> !messages.isEmpty());
        return lastChat();
    }

    private static void await(BooleanSupplier done) {
        // At most 400 ticks, with the condition checked before each tick.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Launcher.tick(1);
        }
        // The final check lets a condition met on the last tick still pass.
        assertTrue(done.getAsBoolean());
    }
}
