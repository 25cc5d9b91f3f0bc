// Stand-in for Minecraft's GPU texture base; nothing is uploaded.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
}
