// Stand-in for Minecraft's ResourceManager: the loaded resource packs (the stand-in holds none).
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
