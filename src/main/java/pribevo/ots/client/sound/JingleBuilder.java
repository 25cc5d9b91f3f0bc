package pribevo.ots.client.sound;

import java.util.ArrayList;
import java.util.List;

/// Builds a [Jingle] by tracking a cursor along the timeline: `note` places a note at the cursor,
/// and `then` advances it, so notes can be authored as a sequence with chords stacked at one spot.
public final class JingleBuilder {
    private final List<JingleNote> notes = new ArrayList<>();
    /**
     * Starts at 0, so notes placed before any then() play immediately.
     */
    private long cursorMs;

    private JingleBuilder() {
    }

    public static JingleBuilder create() {
        return new JingleBuilder();
    }

    /// Places a note at the current cursor.
    public JingleBuilder note(JingleInstrument instrument, int semitone, float volume) {
        // The note takes the cursor as it is now; later then() calls do not move notes already
        // placed.
        this.notes.add(new JingleNote(this.cursorMs, instrument, semitone, volume));
        return this;
    }

    /// Advances the cursor, so subsequent notes start `millis` later.
    public JingleBuilder then(long millis) {
        // Negative values move the cursor backwards; nothing here rejects them.
        this.cursorMs += millis;
        return this;
    }

    public Jingle build() {
        // The copy keeps later builder calls from changing a Jingle that was already built.
        return new Jingle(List.copyOf(this.notes));
    }
}
