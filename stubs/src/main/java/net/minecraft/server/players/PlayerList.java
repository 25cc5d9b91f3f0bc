// Stand-in for Minecraft's PlayerList: the players online.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public void add(ServerPlayer player) {
        players.add(player);
    }

    /**
     * Only unlists; Minecraft's remove also saves and despawns the player.
     */
    public void remove(ServerPlayer player) {
        players.remove(player);
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) return player;
        }
        return null;
    }
}
