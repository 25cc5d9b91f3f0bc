package pribevo.ots.client.api;

/** One generation model together with the artifact kind it delivers. */
public record AiModel(String apiName, String displayLabel, int imageCost, int textCost, boolean reportsProgress) {

	private static final String SPLAT_MODEL = "triposplat";

	/** The requested output kind; mirrors {@link AiJobDto}'s output constants. */
	public String outputs() {
		// Only the splat model outputs splats; every other name maps to glb.
		return apiName.equals(SPLAT_MODEL) ? AiJobDto.OUTPUT_SPLAT : AiJobDto.OUTPUT_GLB;
	}
}
