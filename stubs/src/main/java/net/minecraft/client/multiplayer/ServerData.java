// Stand-in for Minecraft's ServerData: a multiplayer server's address.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String ip;
}
