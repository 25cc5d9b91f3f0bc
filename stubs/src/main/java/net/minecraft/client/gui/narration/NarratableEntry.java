// Stand-in for Minecraft's narratable element marker; nothing is narrated.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
