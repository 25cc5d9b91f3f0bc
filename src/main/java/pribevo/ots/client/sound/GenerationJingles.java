/*
 * Builds a fresh note sequence for each lifecycle event and hands it to JinglePlayer, which
 * cancels any notes still pending from the previous jingle. Timing comes from JingleBuilder's
 * cursor: notes added without a `then` between them sound together as a chord. Pitches are
 * Semitones offsets that JingleNote turns into frequency multipliers.
 */
package pribevo.ots.client.sound;

import static pribevo.ots.client.sound.JingleInstrument.BASEDRUM;
import static pribevo.ots.client.sound.JingleInstrument.BIT;
import static pribevo.ots.client.sound.JingleInstrument.HAT;
import static pribevo.ots.client.sound.Semitones.A4;
import static pribevo.ots.client.sound.Semitones.AS4;
import static pribevo.ots.client.sound.Semitones.C5;
import static pribevo.ots.client.sound.Semitones.D4;
import static pribevo.ots.client.sound.Semitones.D5;
import static pribevo.ots.client.sound.Semitones.E5;
import static pribevo.ots.client.sound.Semitones.FS4;
import static pribevo.ots.client.sound.Semitones.FS5;
import static pribevo.ots.client.sound.Semitones.GS4;

/// Generation-lifecycle jingles: one note-block sequence per event.
public final class GenerationJingles {
    private GenerationJingles() {
    }

    public static void play(JingleEvent event) {
        JinglePlayer.play(jingle(event));
    }

    private static Jingle jingle(JingleEvent event) {
        // The switch expression has no default, so adding a JingleEvent constant will not compile
        // until it gets a case here.
        return switch (event) {
            case SUBMIT -> submit();
            case START -> start();
            case PROGRESS -> progress();
            case COMPLETE -> complete();
            case ERROR -> error();
        };
    }

    /**
     * A4 (3 semitones, pitch about 1.19) on BIT and HAT together at 0 ms, then D5 at 70 ms.
     */
    private static Jingle submit() {
        return JingleBuilder.create()
            .note(BIT, A4, 0.4F).note(HAT, A4, 0.2F)
            .then(70).note(BIT, D5, 0.45F)
            .build();
    }

    /**
     * A rising arpeggio with notes at 0, 55, 110, 165 and 220 ms; the final FS5 is doubled by a
     * quieter HAT.
     */
    private static Jingle start() {
        return JingleBuilder.create()
            .note(BIT, D4, 0.5F).then(55)
            .note(BIT, FS4, 0.5F).then(55)
            .note(BIT, A4, 0.55F).then(55)
            .note(BIT, D5, 0.55F).then(55)
            .note(BIT, FS5, 0.6F)
            .note(HAT, FS5, 0.25F)
            .build();
    }

    /**
     * The shortest cue: D5 at 0 ms and FS5 at 60 ms, both quieter than the other jingles.
     */
    private static Jingle progress() {
        return JingleBuilder.create()
            .note(BIT, D5, 0.35F).then(60)
            .note(BIT, FS5, 0.35F)
            .build();
    }

    /**
     * Offsets run 0, 80, 160, 240 and 320 ms, with a two-note chord at 320. The closing three-note
     * chord lands at 420 ms.
     */
    private static Jingle complete() {
        return JingleBuilder.create()
            .note(BIT, A4, 0.55F).then(80)
            .note(BIT, D5, 0.55F).then(80)
            .note(BIT, FS5, 0.6F).then(80)
            .note(BIT, E5, 0.6F).then(80)
            .note(BIT, D5, 0.65F).note(BIT, FS5, 0.65F).then(100)
            .note(BIT, D5, 0.7F).note(BIT, FS5, 0.7F).note(BIT, A4, 0.5F)
            .build();
    }

    /**
     * A falling line of D5, C5, AS4 and GS4 at 100 ms steps. BASEDRUM joins the last note at 300
     * ms.
     */
    private static Jingle error() {
        return JingleBuilder.create()
            .note(BIT, D5, 0.6F).then(100)
            .note(BIT, C5, 0.6F).then(100)
            .note(BIT, AS4, 0.6F).then(100)
            .note(BIT, GS4, 0.65F).note(BASEDRUM, D4, 0.5F)
            .build();
    }
}
