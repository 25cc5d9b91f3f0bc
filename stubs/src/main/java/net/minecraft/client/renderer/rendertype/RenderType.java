// Stand-in for Minecraft's render type: a handle that rendering only passes along.
package net.minecraft.client.renderer.rendertype;

public class RenderType {
}
