/*
 * Lists the note-block instruments a jingle can use, each bound to the game's matching note-block
 * sound. JinglePlayer calls `sound()` for every note when it plays, so the instrument decides only
 * the sample. Pitch and volume come separately from the note.
 */
package pribevo.ots.client.sound;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/// The note-block instruments a jingle can use.
public enum JingleInstrument {
    HARP(SoundEvents.NOTE_BLOCK_HARP),
    BASS(SoundEvents.NOTE_BLOCK_BASS),
    BASEDRUM(SoundEvents.NOTE_BLOCK_BASEDRUM),
    SNARE(SoundEvents.NOTE_BLOCK_SNARE),
    HAT(SoundEvents.NOTE_BLOCK_HAT),
    BELL(SoundEvents.NOTE_BLOCK_BELL),
    CHIME(SoundEvents.NOTE_BLOCK_CHIME),
    FLUTE(SoundEvents.NOTE_BLOCK_FLUTE),
    GUITAR(SoundEvents.NOTE_BLOCK_GUITAR),
    XYLOPHONE(SoundEvents.NOTE_BLOCK_XYLOPHONE),
    IRON_XYLOPHONE(SoundEvents.NOTE_BLOCK_IRON_XYLOPHONE),
    COW_BELL(SoundEvents.NOTE_BLOCK_COW_BELL),
    DIDGERIDOO(SoundEvents.NOTE_BLOCK_DIDGERIDOO),
    BIT(SoundEvents.NOTE_BLOCK_BIT),
    BANJO(SoundEvents.NOTE_BLOCK_BANJO),
    PLING(SoundEvents.NOTE_BLOCK_PLING),
    TRUMPET(SoundEvents.NOTE_BLOCK_TRUMPET);

    /**
     * This holds a registry holder rather than the SoundEvent itself.
     */
    private final Holder<SoundEvent> sound;

    JingleInstrument(Holder<SoundEvent> sound) {
        this.sound = sound;
    }

    /**
     * This resolves the holder's value on each call instead of caching it.
     */
    public SoundEvent sound() {
        return this.sound.value();
    }
}
