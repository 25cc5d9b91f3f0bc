// Stand-in for Minecraft's MinecraftServer: one overworld, the player list, the world folder and tasks for the server thread.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public abstract class MinecraftServer {
    private final Path worldPath;
    private final ServerLevel overworld = new ServerLevel();
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    protected MinecraftServer(Path worldPath) {
        this.worldPath = worldPath;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.id()).normalize();
    }

    /** Queues {@code task} for the server thread's next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks; the host calls this at the start of each server tick. */
    public void runPendingTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }
}
