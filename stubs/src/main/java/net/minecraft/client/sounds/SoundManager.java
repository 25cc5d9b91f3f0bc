// Stand-in for Minecraft's SoundManager: there is no audio, so each sound it is asked to play is printed, as chat is.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    public void play(SoundInstance sound) {
        // Other sound kinds print nothing here, though Minecraft plays any SoundInstance.
        if (sound instanceof SimpleSoundInstance simple) {
            System.out.println("[sound] " + simple.sound().location());
        }
    }
}
