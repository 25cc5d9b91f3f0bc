package pribevo.ots.client.api;

import java.util.List;
import java.util.Optional;

/** The AI models the backend offers, fetched from `ai_costs`. */
public record AiModels(List<AiModel> models, String defaultApiName) {

    /** Built-in fallback model list. */
    public static final AiModels BOOTSTRAP = new AiModels(
            List.of(
                    new AiModel("trellis", "v1", 20, 20, false),
                    new AiModel("triposplat", "v2", 20, 20, true)
            ),
            "triposplat"
    );

    /**
     * Unknown or null names fall back to the default model, so callers always get a model back.
     */
    public AiModel byApiNameOrDefault(String apiName) {
        return byApiName(apiName).orElseGet(this::defaultModel);
    }

    /** Matches a display label (`v1`, `v2`) or an API name, ignoring case. */
    public Optional<AiModel> byVersionLabel(String label) {
        // The first match wins, so a label that equals another model's API name resolves to
        // whichever model is listed first.
        return models.stream()
                .filter(model -> model.displayLabel().equalsIgnoreCase(label) || model.apiName().equalsIgnoreCase(label))
                .findFirst();
    }

    /**
     * The labels keep the list order of `models`.
     */
    public List<String> versionLabels() {
        return models.stream().map(AiModel::displayLabel).toList();
    }

    /** Display label for an API model name. Unknown names pass through. */
    public String labelFor(String apiName) {
        return byApiName(apiName).map(AiModel::displayLabel).orElse(apiName);
    }

    /** Unknown models default to true. */
    public boolean reportsProgressFor(String apiName) {
        return byApiName(apiName).map(AiModel::reportsProgress).orElse(true);
    }

    private AiModel defaultModel() {
        // If `defaultApiName` matches no listed model, the last model is used; an empty list makes
        // `getLast` throw.
        return byApiName(defaultApiName).orElse(models.getLast());
    }

    private Optional<AiModel> byApiName(String apiName) {
        // API names match case-sensitively here, unlike `byVersionLabel`.
        return models.stream().filter(model -> model.apiName().equals(apiName)).findFirst();
    }
}
