package pribevo.ots.client.ui;

/**
 * The shared note shown beside PRO block options.
 */
public final class PaletteNotice {
	private PaletteNotice() {
	}

	/**
	 * The § codes set colour: 6 for the PRO word, 7 for the rest.
	 */
	public static String text() {
		return "§6PRO§7 uses active resource packs and any modded blocks.";
	}
}
