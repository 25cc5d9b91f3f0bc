package pribevo.ots.client.sound;

/// One note in a [Jingle]: an instrument, a pitch (in semitones from the sample's base pitch),
/// a volume, and the offset from the start of the jingle.
///
/// Note-block pitch is a frequency multiplier: `2^(semitone / 12)`. So `0` plays at the vanilla
/// sample pitch, `+12` an octave up, `-12` an octave down.
public record JingleNote(long offsetMs, JingleInstrument instrument, int semitone, float volume) {
    /**
     * Example: semitone 3 gives 2^(3/12) = about 1.189; semitone -12 gives 0.5.
     */
    public float pitch() {
        return (float) Math.pow(2, this.semitone / 12.0);
    }
}
