package pribevo.ots.client.ui;

/**
 * The two kinds of asset the import browser can show.
 */
public enum ImportBrowserTab {
    /**
     * Which tab a view shows.
     */
    MODELS,
    OBJECTS
}
