// Stand-in for Minecraft's cycling button: a press steps to the next value (Shift: the previous one) and
// reports it; the message shows "label: value", or the value alone.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends Button {
    private final Component label;
    private final List<T> values;
    private final Function<T, Component> valueText;
    private final boolean onlyValue;
    private final OnValueChange<T> onValueChange;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component label, Builder<T> builder,
            OnValueChange<T> onValueChange) {
        super(x, y, width, height, label, button -> { }, DEFAULT_NARRATION);
        this.label = label;
        this.values = builder.values;
        this.valueText = builder.valueText;
        this.onlyValue = builder.onlyValue;
        this.onValueChange = onValueChange;
        this.value = builder.initial;
        updateMessage();
    }

    public static <T> Builder<T> builder(Function<T, Component> valueText, T initial) {
        return new Builder<>(valueText, initial);
    }

    public static Builder<Boolean> onOffBuilder(boolean initial) {
        // Uses literal ON and OFF text, where Minecraft uses its translated on/off option
        // captions.
        return new Builder<Boolean>(on -> Component.literal(on ? "ON" : "OFF"), initial).withValues(true, false);
    }

    @Override
    public void onPress(InputWithModifiers input) {
        int step = input.hasShiftDown() ? values.size() - 1 : 1;
        value = values.get((values.indexOf(value) + step) % values.size());
        updateMessage();
        onValueChange.onValueChange(this, value);
    }

    private void updateMessage() {
        String text = valueText.apply(value).getString();
        setMessage(Component.literal(onlyValue ? text : label.getString() + ": " + text));
    }

    /** Called with the button and its new value after each press. */
    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    /** Builds a cycle button over a list of values. */
    public static final class Builder<T> {
        private final Function<T, Component> valueText;
        private final T initial;
        private List<T> values;
        private boolean onlyValue;

        private Builder(Function<T, Component> valueText, T initial) {
            this.valueText = valueText;
            this.initial = initial;
            this.values = List.of(initial);
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            return withValues(List.of(values));
        }

        public Builder<T> withValues(List<T> values) {
            this.values = List.copyOf(values);
            return this;
        }

        public Builder<T> displayOnlyValue() {
            this.onlyValue = true;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component label, OnValueChange<T> onValueChange) {
            return new CycleButton<>(x, y, width, height, label, this, onValueChange);
        }
    }
}
