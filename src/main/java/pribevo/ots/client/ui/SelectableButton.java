/*
 * Shows one option of a set as a button whose active state is fixed when it is built, and that
 * state picks both the label style and the callback a press runs. Pressing an unselected button
 * runs onSelect, and pressing the selected one runs onReselect. The of factory makes onReselect a
 * no-op, while cycling lets the caller supply it. The press handler handed to Button goes unused,
 * since onPress is overridden without calling super.
 */
package pribevo.ots.client.ui;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

/** Button whose label reads differently once its option is the active one. */
public final class SelectableButton extends Button {
    /**
     * Final, so pressing never flips it; the callbacks decide what changes.
     */
    private final boolean selected;
    private final Runnable onSelect;
    private final Runnable onReselect;

    private SelectableButton(int x, int y, int width, int height, Component label,
                             boolean selected, Runnable onSelect, Runnable onReselect) {
        super(x, y, width, height, selected ? selectedLabel(label) : label, b -> {}, DEFAULT_NARRATION);
        this.selected = selected;
        this.onSelect = onSelect;
        this.onReselect = onReselect;
    }

    /** The active option reads yellow and bold. */
    private static Component selectedLabel(Component label) {
        // Copies first so the caller's component keeps its own style.
        return label.copy().withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD);
    }

    public static SelectableButton of(int x, int y, int width, int height, String label,
                                      boolean selected, Runnable onSelect) {
        return new SelectableButton(x, y, width, height, Component.literal(label), selected,
                onSelect, () -> {});
    }

    /** Clicking an unselected button selects; clicking the current selection runs {@code onReselect}. */
    public static SelectableButton cycling(int x, int y, int width, int height, String label,
                                           boolean selected, Runnable onSelect, Runnable onReselect) {
        return new SelectableButton(x, y, width, height, Component.literal(label), selected,
                onSelect, onReselect);
    }

    /**
     * Returns this so it chains onto a factory call.
     */
    public SelectableButton withTooltip(String tooltip) {
        this.setTooltip(Tooltip.create(Component.literal(tooltip)));
        return this;
    }

    @Override
    public void onPress(InputWithModifiers input) {
        // A selected button never runs onSelect, so choosing the active option again does nothing
        // unless onReselect does.
        if (this.selected) {
            this.onReselect.run();
        } else {
            this.onSelect.run();
        }
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        this.extractDefaultSprite(graphics);
        this.extractDefaultLabel(graphics.textRendererForWidget(this, GuiGraphicsExtractor.HoveredTextEffects.NONE));
    }
}
