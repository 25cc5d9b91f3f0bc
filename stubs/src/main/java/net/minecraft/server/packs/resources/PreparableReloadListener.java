// Stand-in for Minecraft's PreparableReloadListener: something rebuilt when resources reload.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
}
