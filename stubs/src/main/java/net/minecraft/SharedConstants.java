// Stand-in for Minecraft's SharedConstants: the running game version.
package net.minecraft;

public final class SharedConstants {
    private static final WorldVersion VERSION = () -> "26.1";

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return VERSION;
    }
}
