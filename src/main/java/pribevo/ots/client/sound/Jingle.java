package pribevo.ots.client.sound;

import java.util.List;

/// An ordered sequence of [JingleNote]s, scheduled by their offsets when played.
public record Jingle(List<JingleNote> notes) {
}
