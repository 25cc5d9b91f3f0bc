package pribevo.ots.client.sound;

/// The generation-lifecycle moments that carry a jingle; each maps to a distinct sequence in
/// [GenerationJingles].
public enum JingleEvent {
    /**
     * Adding a constant requires a matching case in GenerationJingles.jingle.
     */
    SUBMIT,
    START,
    PROGRESS,
    COMPLETE,
    ERROR
}
