// Stand-in for Minecraft's render type: a named handle that rendering only passes along.
package net.minecraft.client.renderer.rendertype;

public class RenderType {
    private final String name;

    RenderType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
