package pribevo.ots.client.ui;

/**
 * Reports whether something drawn above a widget covers a pointer position, so the widget can
 * yield that pointer event.
 */
@FunctionalInterface
public interface PointerOcclusion {
	/**
	 * The default for a widget with nothing drawn above it.
	 */
	PointerOcclusion NONE = (mouseX, mouseY) -> false;

	/**
	 * {@code true}, if an overlay above this widget occludes position ({@code mouseX}, {@code mouseY}).
	 */
	boolean occludes(double mouseX, double mouseY);
}
