package pribevo.ots.client.ui;

public enum RightPanelMode {
	OBJECT_SETTINGS, IMPORT, AI, SETTINGS;

	/** Whether switching to this mode clears the object selection. */
	public boolean clearsSelection() {
		// Import and AI work on new content, so a selected object would not apply.
		return this == IMPORT || this == AI;
	}
}
