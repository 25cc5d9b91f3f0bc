package pribevo.ots.client.ui;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A slider over a configurable value range, mapped through a {@link SliderScale}.
 *
 * <p>Holding shift while dragging moves the slider more finely; that fine drag works on the
 * slider's fraction, not on the value.
 */
public final class RangedValueSlider extends AbstractSliderButton {
	/**
	 * A shift drag moves the slider this fraction of the distance the pointer travels.
	 */
	private static final double FINE_DRAG_FACTOR = 0.25;

	/**
	 * Passed on to the scale for every mapping between value and fraction.
	 */
	private final double min;
	private final double max;
	private final SliderScale scale;
	private final DoubleFunction<String> labelFormatter;
	private final DoubleConsumer onChange;

	public RangedValueSlider(
		int x,
		int y,
		int w,
		int h,
		double min,
		double max,
		double initialValue,
		DoubleFunction<String> labelFormatter,
		DoubleConsumer onChange
	) {
		this(
			x,
			y,
			w,
			h,
			min,
			max,
			initialValue,
			SliderScale.linear(),
			labelFormatter,
			onChange
		);
	}

	public RangedValueSlider(
		int x,
		int y,
		int w,
		int h,
		double min,
		double max,
		double initialValue,
		SliderScale scale,
		DoubleFunction<String> labelFormatter,
		DoubleConsumer onChange
	) {
		// The fraction is clamped because an initial value outside min to max would map outside 0
		// to 1.
		super(x, y, w, h, Component.empty(), Math.clamp(scale.toFraction(initialValue, min, max), 0.0, 1.0));
		this.min = min;
		this.max = max;
		this.scale = scale;
		this.labelFormatter = labelFormatter;
		this.onChange = onChange;
		// Sets the label once here, since no drag has happened yet to trigger it.
		updateMessage();
	}

	private double currentValue() {
		return scale.toValue(value, min, max);
	}

	@Override
	protected void onDrag(MouseButtonEvent event, double dx, double dy) {
		if (event.hasShiftDown()) {
			// The pointer distance is divided by the track width less the 8 pixel handle, at least
			// 1 to avoid dividing by zero; a 208 pixel slider moved 40 pixels shifts by 0.05.
			setValue(value + dx * FINE_DRAG_FACTOR / Math.max(1, getWidth() - 8));
			return;
		}
		super.onDrag(event, dx, dy);
	}

	@Override
	protected void updateMessage() {
		setMessage(Component.literal(labelFormatter.apply(currentValue())));
	}

	@Override
	protected void applyValue() {
		onChange.accept(currentValue());
	}
}
