// Stand-in for Minecraft's PackType: the kind of resource pack (only client resources here).
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES
}
