// Stand-in for Minecraft's game renderer: only its held-item renderer.
package net.minecraft.client.renderer;

public class GameRenderer {
    public final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
}
