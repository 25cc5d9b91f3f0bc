/*
 * Names pitch offsets as used in JingleNote's `semitone` field, where pitch equals `2^(semitone /
 * 12)`. The range of -12 to +12 therefore maps to multipliers from 0.5 to 2.0. For example, D5 = 8
 * gives about 1.587.
 */
package pribevo.ots.client.sound;

/// Semitone offsets relative to F#4, covering F#3 to F#5.
public final class Semitones {
    private Semitones() {
    }
    /**
     * -12 gives pitch 0.5, one octave below the sample.
     */
    public static final int FS3 = -12;
    public static final int G3 = -11;
    public static final int GS3 = -10;
    public static final int A3 = -9;
    public static final int AS3 = -8;
    public static final int B3 = -7;
    public static final int C4 = -6;
    public static final int CS4 = -5;
    public static final int D4 = -4;
    public static final int DS4 = -3;
    public static final int E4 = -2;
    public static final int F4 = -1;
    /**
     * 0 plays the sample unchanged, at pitch 1.0.
     */
    public static final int FS4 = 0;
    public static final int G4 = 1;
    public static final int GS4 = 2;
    public static final int A4 = 3;
    public static final int AS4 = 4;
    public static final int B4 = 5;
    public static final int C5 = 6;
    public static final int CS5 = 7;
    public static final int D5 = 8;
    public static final int DS5 = 9;
    public static final int E5 = 10;
    public static final int F5 = 11;
    public static final int FS5 = 12;
}
