// Stand-in launcher: does the host's part of starting the mod (HOW.md "Start") and takes typed lines.
package host;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Starts the mod as the game would: {@code java host.Launcher <gameFolder>}. It reads fabric.mod.json,
 * runs the {@code main} then the {@code client} entrypoint, joins one creative, operator player "Player" to
 * an in-process server over a grass floor (y 63, x and z -16..16), standing at 0.5 64 0.5 and looking south
 * and down at 0 63 3, and reads lines from standard input:
 * <pre>
 *   /&lt;command&gt;              a client command, e.g. /ots set origin ~ ~ ~
 *   suggest /&lt;partial&gt;      the completions of a partly typed command
 *   key &lt;name|code&gt;         press a key mapping (key.ots.edit_mode or edit_mode); with a screen open, its
 *                           key goes to the screen, as do escape, enter, tab, backspace or a GLFW key code
 *   click &lt;label|index&gt;     click a widget (or drawn text) of the open screen
 *   click x y               click the open screen at x y (GUI coordinates: 480x270, y down)
 *   move x y                move the mouse over the open screen
 *   drag [right] x1 y1 x2 y2 ...  press (left, or right) at the first point, drag through the others, release
 *   scroll x y amount       turn the mouse wheel over x y (more than 0 for up)
 *   type &lt;text&gt;             type into the focused widget of the open screen
 *   screen                  print the open screen's widgets (with a list's rows) and text
 *   frame                   print what the last frame drew: per render type or pipeline, vertices and bounds
 *   blocks x1 y1 z1 x2 y2 z2  print the world's non-air blocks in the box
 *   use                     right-click as the use key does (the held block onto the crosshair's block)
 *   pickblock               pick-block as its key does (the crosshair's block into the hand)
 *   tick [n]                advance n ticks (default 1) of 50 ms: server tick, then client tick
 *   op &lt;level&gt;              set the player's permission level (0 to 4), as the operator commands do
 *   gamemode creative|survival  set the player's game mode, on the server and the client
 *   quit                    disconnect and stop (so does the end of input)
 * </pre>
 * A command, key, click, mouse, use, pick-block or typing line is followed by one tick; each tick ends with a
 * frame drawn from the player's eye. Chat goes to standard output.
 * {@link #main} runs the host in {@link MixinLoader}, so the mod's mixins are applied; {@link #start} called
 * directly (tests) goes on without them.
 */
public final class Launcher {
    private static final Map<String, Integer> SCREEN_KEYS = Map.of("escape", 256, "enter", 257, "tab", 258, "backspace", 259);

    private static Minecraft minecraft;
    private static IntegratedServer server;
    private static ServerPlayer serverPlayer;
    private static CommandDispatcher<FabricClientCommandSource> commands;

    private Launcher() {
    }

    public static void main(String[] args) throws Throwable {
        // Started by the JVM: start over inside the class loader that applies the mod's mixins.
        if (!(Launcher.class.getClassLoader() instanceof MixinLoader)) {
            MixinLoader.launch(Launcher.class.getName(), args);
            return;
        }
        start(Path.of(args.length > 0 ? args[0] : "run"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            run(line);
        }
        stop();
        System.exit(0);
    }

    /** Starts the host once per process; later calls keep the running one (tests share it). */
    public static synchronized void start(Path gameDir) {
        if (minecraft != null) return;
        FabricLoader loader = FabricLoader.getInstance();
        loader.setGameDir(gameDir);
        Backend.pointUnlessLocal(gameDir);
        minecraft = new Minecraft();
        for (ModInitializer entrypoint : loader.getEntrypoints("main", ModInitializer.class)) entrypoint.onInitialize();
        for (ClientModInitializer entrypoint : loader.getEntrypoints("client", ClientModInitializer.class)) {
            entrypoint.onInitializeClient();
        }
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(minecraft);

        server = new IntegratedServer(gameDir.resolve("saves").resolve("world"));
        ServerLevel level = server.overworld();
        BlockState grass = BuiltInRegistries.BLOCK.getValue(Identifier.parse("grass_block")).defaultBlockState();
        for (int x = -16; x <= 16; x++) {
            for (int z = -16; z <= 16; z++) level.setBlock(new BlockPos(x, 63, z), grass, 3);
        }
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player");
        serverPlayer = new ServerPlayer(level, profile);
        LocalPlayer player = new LocalPlayer(new ClientLevel(level), profile);
        for (var each : List.of(serverPlayer, player)) {
            each.setCreative(true);
            each.moveTo(new Vec3(0.5, 64, 0.5), 0, 30);
        }
        serverPlayer.setPermissionLevel(4);
        server.getPlayerList().add(serverPlayer);
        minecraft.connect(server, player);
        // The game picks the crosshair target every frame, so it is there before the first tick.
        minecraft.hitResult = pick(player);
        commands = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(commands, new CommandBuildContext() { });
    }

    /** One host line, as described at the top of this file. */
    public static void run(String line) {
        String[] words = line.split(" ", 2);
        // Kept as typed: a trailing space matters to suggestions and typing.
        String rest = words.length > 1 ? words[1] : "";
        try {
            switch (line.startsWith("/") ? "/" : words[0]) {
                case "" -> { }
                case "/" -> command(line.substring(1));
                case "suggest" -> System.out.println(String.join("  ",
                        commands.getCompletionSuggestions(rest.replaceFirst("^/", ""), source()).join().getList()));
                case "key" -> key(rest.strip());
                case "click" -> check(ScreenDriver.click(rest.strip()), "Nothing to click: " + rest);
                case "type" -> check(ScreenDriver.type(rest), "Not all typed: " + rest);
                case "move", "drag", "scroll" -> check(ScreenDriver.mouse(words[0], rest), "Not taken: " + line);
                case "screen" -> ScreenDriver.print(System.out);
                case "frame" -> FrameDriver.print(System.out);
                case "blocks" -> blocks(rest.strip().split(" +"));
                case "use" -> minecraft.startUseItem();
                case "pickblock" -> minecraft.pickBlockOrEntity();
                case "tick" -> tick(rest.isBlank() ? 1 : Integer.parseInt(rest.strip()));
                case "op" -> serverPlayer.setPermissionLevel(Math.clamp(Integer.parseInt(rest.strip()), 0, 4));
                case "gamemode" -> gameMode(rest.strip());
                default -> System.out.println("[host] Unknown line: " + line);
            }
        } catch (RuntimeException e) {
            System.out.println("[host] " + line + " failed: " + e);
        }
        if (line.startsWith("/") || List.of("key", "click", "type", "move", "drag", "scroll", "use", "pickblock").contains(words[0])) tick(1);
    }

    /** Server tick (its queued tasks, then its end-tick listeners), then client tick and a frame; 50 ms each. */
    public static void tick(int count) {
        for (int i = 0; i < count; i++) {
            // Server and client run one after the other on this thread, with a fixed 50 ms sleep;
            // in the game the integrated server ticks on its own thread and the client draws
            // several frames between ticks.
            server.runPendingTasks();
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
            minecraft.runPendingTasks();
            if (minecraft.player != null) minecraft.hitResult = pick(minecraft.player);
            if (minecraft.gui.screen() != null) minecraft.gui.screen().tick();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
            if (minecraft.player != null) FrameDriver.draw(minecraft);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Leaves the world (client, then server side) and stops the client. */
    public static synchronized void stop() {
        // The client handler is null here; Fabric passes the client's packet listener.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, minecraft);
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ServerGamePacketListenerImpl(serverPlayer), server);
        server.getPlayerList().remove(serverPlayer);
        minecraft.connect(null, null);
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(minecraft);
    }

    private static void command(String input) {
        try {
            // Only the client dispatcher is tried, so an unknown command gives a syntax error
            // here; Fabric sends a command the client dispatcher does not know on to the server.
            commands.execute(input, source());
        } catch (CommandSyntaxException e) {
            System.out.println("[host] " + e.getMessage());
        }
    }

    /** Feedback and errors go to the player's chat. */
    private static FabricClientCommandSource source() {
        return new FabricClientCommandSource() {
            @Override
            public void sendFeedback(Component message) {
                minecraft.player.sendSystemMessage(message);
            }

            @Override
            public void sendError(Component message) {
                minecraft.player.sendSystemMessage(Component.literal("Error: " + message.getString()));
            }
        };
    }

    private static void key(String name) {
        KeyMapping mapping = KeyMappingHelper.mappings().stream()
                .filter(m -> m.getName().equals(name) || m.getName().endsWith("." + name)).findFirst().orElse(null);
        if (minecraft.gui.screen() != null) {
            Integer code = mapping != null ? Integer.valueOf(mapping.getKey())
                    : SCREEN_KEYS.getOrDefault(name, name.matches("\\d+") ? Integer.parseInt(name) : null);
            check(code != null && ScreenDriver.key(code), "Key not taken: " + name);
        } else if (mapping != null) {
            mapping.click();
        } else {
            System.out.println("[host] No key mapping " + name);
        }
    }

    private static void gameMode(String mode) {
        if (!mode.equals("creative") && !mode.equals("survival")) throw new IllegalArgumentException("creative or survival");
        serverPlayer.setCreative(mode.equals("creative"));
        minecraft.player.setCreative(mode.equals("creative"));
    }

    private static void blocks(String[] box) {
        int[] c = new int[6];
        for (int i = 0; i < 6; i++) c[i] = Integer.parseInt(box[i]);
        ServerLevel level = server.overworld();
        int count = 0;
        for (int y = Math.max(c[1], c[4]); y >= Math.min(c[1], c[4]); y--) {
            for (int z = Math.min(c[2], c[5]); z <= Math.max(c[2], c[5]); z++) {
                for (int x = Math.min(c[0], c[3]); x <= Math.max(c[0], c[3]); x++) {
                    BlockState state = level.getBlockState(new BlockPos(x, y, z));
                    if (state.isAir()) continue;
                    System.out.println(x + " " + y + " " + z + " " + BuiltInRegistries.BLOCK.getKey(state.getBlock()));
                    count++;
                }
            }
        }
        System.out.println(count + " blocks");
    }

    /** The first block along the player's view within reach, hit on the face the ray entered by. */
    private static HitResult pick(LocalPlayer player) {
        Vec3 eye = player.getEyePosition(1.0F);
        Vec3 view = player.getViewVector(1.0F);
        BlockPos previous = null;
        // This steps the ray 0.05 blocks at a time and treats any non-air block as a full cube, so
        // it can skip a corner; the game traces the ray exactly against each block's outline
        // shape.
        for (double distance = 0; distance <= player.blockInteractionRange(); distance += 0.05) {
            Vec3 at = eye.add(view.scale(distance));
            BlockPos pos = new BlockPos(Mth.floor(at.x), Mth.floor(at.y), Mth.floor(at.z));
            if (!player.level().getBlockState(pos).isAir()) {
                Direction face = previous == null ? Direction.UP : Direction.getApproximateNearest(
                        previous.getX() - pos.getX(), previous.getY() - pos.getY(), previous.getZ() - pos.getZ());
                return new BlockHitResult(at, face, pos, false);
            }
            previous = pos;
        }
        Vec3 end = eye.add(view.scale(player.blockInteractionRange()));
        return BlockHitResult.miss(end, Direction.getApproximateNearest(-view.x, -view.y, -view.z),
                new BlockPos(Mth.floor(end.x), Mth.floor(end.y), Mth.floor(end.z)));
    }

    private static void check(boolean done, String otherwise) {
        if (!done) System.out.println("[host] " + otherwise);
    }
}
