package pribevo.ots.client.api;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.Optional;

import pribevo.ots.Ots;

/** One generation job as the API reports it: job listing entries, freshly spawned generations, and single-job fetches. */
public record AiJobDto(
		String id,
		String predictionId,
		GenerationType generationType,
		String label,
		Status status,
		String model,
		String outputs,
		String glbUrl,
		String splatUrl,
		String progressStage,
		long estimatedDurationMs,
		String createdAt,
		String completedAt) {

	/** How long after creation a job stays listed. */
	private static final Duration LISTING_LIFETIME = Duration.ofHours(1);

	/** Used when a job reports no duration estimate. */
	public static final long DEFAULT_ESTIMATED_DURATION_MS = 180_000L;

	public static final String OUTPUT_GLB = "glb";
	public static final String OUTPUT_SPLAT = "splat";

	/** The artifact to fetch for this job: the splat for splat-outputting jobs, the glb otherwise. */
	public String artifactUrl() {
		// A job with neither URL yields null; callers check artifactUrl before downloading.
		return splatUrl != null ? splatUrl : glbUrl;
	}

	/** The on-disk file extension the fetched artifact should be saved with. */
	public String artifactExtension() {
		return splatUrl != null ? ".splat" : ".glb";
	}

	public enum GenerationType { TEXT, IMAGE }

	public enum Status { PENDING, SUCCEEDED, FAILED }

	/** The time the job stops being listed, for UI fading. */
	public Instant listedUntil() {
		// Throws if createdAt is not an ISO-8601 instant.
		return Instant.parse(createdAt).plus(LISTING_LIFETIME);
	}

	/** Progress fraction in {@code [0, 1]} derived from the job's age against its duration estimate. */
	public double estimatedProgress() {
		long elapsedMs = Duration.between(Instant.parse(createdAt), Instant.now()).toMillis();
		// Dividing by at least 1 keeps a zero or negative estimate from dividing by zero; for
		// example 90,000 ms elapsed of the 180,000 ms default gives 0.5.
		return Math.clamp((double) elapsedMs / Math.max(1, estimatedDurationMs), 0, 1);
	}

	/** Lenient parse: a job with an unrecognized shape is skipped rather than failing the whole listing. {@code model}/{@code outputs}/{@code estimatedDurationMs} fall back to defaults when absent. */
	static Optional<AiJobDto> fromJson(JsonObject obj) {
		try {
			String model = nullableString(obj, "model");
			String outputs = nullableString(obj, "outputs");
			// Missing id, label, createdAt or unknown enum values throw and are caught below,
			// skipping only this entry.
			return Optional.of(new AiJobDto(
					obj.get("id").getAsString(),
					nullableString(obj, "predictionId"),
					GenerationType.valueOf(obj.get("generationType").getAsString().toUpperCase(Locale.ROOT)),
					obj.get("label").getAsString(),
					Status.valueOf(obj.get("status").getAsString().toUpperCase(Locale.ROOT)),
					model == null ? "trellis" : model,
					outputs == null ? OUTPUT_GLB : outputs,
					nullableString(obj, "glbUrl"),
					nullableString(obj, "splatUrl"),
					nullableString(obj, "progressStage"),
					nullableLong(obj, "estimatedDurationMs", DEFAULT_ESTIMATED_DURATION_MS),
					obj.get("createdAt").getAsString(),
					nullableString(obj, "completedAt")));
		} catch (RuntimeException e) {
			Ots.LOGGER.warn("Skipping AI job with unrecognized shape: {}", obj, e);
			return Optional.empty();
		}
	}

	private static String nullableString(JsonObject obj, String key) {
		return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : null;
	}

	private static long nullableLong(JsonObject obj, String key, long fallback) {
		return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsLong() : fallback;
	}
}
