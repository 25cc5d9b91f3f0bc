// Stand-in for Minecraft's narration sink; nothing is narrated.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
