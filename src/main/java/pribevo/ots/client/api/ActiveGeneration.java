package pribevo.ots.client.api;

/** An in-flight generation for the loading panel.
 * @param name     display name or prompt
 * @param phase    the phase the job is in
 * @param progress {@code [0, 1]} */
public record ActiveGeneration(String name, GenerationPhase phase, float progress) {

	/** The loading-panel row label for this generation's phase. */
	public String label() {
		// The phase formats the row text, so the same name reads differently per phase.
		return phase.describe(name);
	}
}
