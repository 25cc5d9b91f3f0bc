// Stand-in for Minecraft's SoundManager: accepts sounds to play (there is no audio).
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    public void play(SoundInstance sound) {
    }
}
