/*
 * Holds the generation panel's current choices as plain mutable fields behind getters and setters,
 * so a screen can read them back after being rebuilt; no value is validated.
 */
package pribevo.ots.client.ui;

/** UI selection state for the generation panel. */
public final class AiPanelState {
    /**
     * Starts in image mode. The prompt and search filter start empty, while the model name, image
     * path and job id stay null until set.
     */
    private boolean imageMode = true;
    private String modelApiName;
    private String promptText = "";
    private String selectedImagePath;
    private String imageSearchFilter = "";
    private String selectedJobId;

    public boolean imageMode() {
        return imageMode;
    }

    public void setImageMode(boolean imageMode) {
        this.imageMode = imageMode;
    }

    public String modelApiName() {
        return modelApiName;
    }

    public void setModelApiName(String modelApiName) {
        this.modelApiName = modelApiName;
    }

    public String promptText() {
        return promptText;
    }

    public void setPromptText(String promptText) {
        this.promptText = promptText;
    }

    public String selectedImagePath() {
        return selectedImagePath;
    }

    public void setSelectedImagePath(String selectedImagePath) {
        this.selectedImagePath = selectedImagePath;
    }

    public String imageSearchFilter() {
        return imageSearchFilter;
    }

    public void setImageSearchFilter(String imageSearchFilter) {
        this.imageSearchFilter = imageSearchFilter;
    }

    public String selectedJobId() {
        return selectedJobId;
    }

    public void setSelectedJobId(String selectedJobId) {
        this.selectedJobId = selectedJobId;
    }
}
