// Stand-in for Minecraft's Util: the desktop platform, which opens links and folders (printed, since no desktop runs).
package net.minecraft.util;

import java.nio.file.Path;

public final class Util {
    private static final OS PLATFORM = new OS();

    private Util() {
    }

    public static OS getPlatform() {
        return PLATFORM;
    }

    public static final class OS {
        public void openUri(String uri) {
            System.out.println("[open] " + uri);
        }

        public void openPath(Path path) {
            System.out.println("[open] " + path);
        }
    }
}
