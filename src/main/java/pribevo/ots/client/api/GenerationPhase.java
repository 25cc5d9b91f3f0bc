package pribevo.ots.client.api;

import java.util.Locale;

/**
 * Where an in-flight model generation is, and what to tell the player about it. Each phase owns its
 * user-facing copy, so that knowledge stays with the phase instead of being re-decided in each consumer.
 *
 * <p>The two render methods share the phase `verb` and `suffix`.
 */
public enum GenerationPhase {

    /**
     * Only `SUBMITTING` carries a suffix, so `describe` renders it as "Submitting 'x'...".
     */
    SUBMITTING("Submitting", "..."),
    QUEUED("Queued", ""),
    GENERATING("Generating", ""),
    DOWNLOADING("Downloading", "");

    /** Leading word of the phase's copy. */
    private final String verb;
    /** Trailing text appended after the verb, empty for most phases. */
    private final String suffix;

    GenerationPhase(String verb, String suffix) {
        this.verb = verb;
        this.suffix = suffix;
    }

    /**
     * Classifies an in-flight job. With no relayed stage yet, a model that reports progress is
     * reported as `QUEUED`; otherwise the job is reported as `GENERATING`. `reportsProgress` is the
     * backend's per-model flag, see `AiModels#reportsProgressFor`.
     */
    public static GenerationPhase forPendingJob(AiJobDto job, AiModels models) {
        // Unknown models count as reporting progress, so they show `QUEUED` until a stage arrives.
        if (job.progressStage() == null && models.reportsProgressFor(job.model())) {
            return GenerationPhase.QUEUED;
        }
        return GenerationPhase.GENERATING;
    }

    /** The line for one object's phase, e.g. `Generating 'boombox'` or `Submitting 'boombox'...`. */
    public String describe(String name) {
        // For example, `describe("boombox")` on `QUEUED` gives "Queued 'boombox'".
        return verb + " '" + name + "'" + suffix;
    }

    /** The lower-case status for a job's current phase, e.g. `queued` or `submitting...`. */
    public String statusText() {
        // The lower-casing uses `Locale.ROOT` so it does not depend on the user's locale.
        return verb.toLowerCase(Locale.ROOT) + suffix;
    }
}
