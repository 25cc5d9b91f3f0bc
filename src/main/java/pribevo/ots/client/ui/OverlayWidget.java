package pribevo.ots.client.ui;

/**
 * A widget that can open an overlay drawn above its sibling widgets.
 *
 * <p>{@link #isOverlayHit} reports when the pointer is over a live overlay.
 */
public interface OverlayWidget {
	boolean isOverlayOpen();

	/**
	 * Only meaningful while isOverlayOpen is true.
	 */
	boolean isOverlayHit(double mouseX, double mouseY);

	void closeOverlay();
}
