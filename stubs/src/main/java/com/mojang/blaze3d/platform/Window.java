// Stand-in for blaze3d's game window: only its GUI-scaled size (a 1920x1080 window at GUI scale 4).
package com.mojang.blaze3d.platform;

public class Window {
    public int getGuiScaledWidth() {
        // This is a fixed value; blaze3d computes it from the window size and GUI scale.
        return 480;
    }

    public int getGuiScaledHeight() {
        return 270;
    }
}
