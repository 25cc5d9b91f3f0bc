/*
 * Shows a caller-described question with two answer buttons and Cancel. Choosing an answer passes
 * true for masked pieces or false for the whole source to the caller's callback, then returns to
 * the parent. Cancel returns without calling the callback. The body text wraps, so the buttons are
 * placed below its measured height.
 */
package pribevo.ots.client.ui;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/**
 * Asks a two-way question, whole source or masked pieces only, with the wording supplied by the caller, and passes the
 * answer on before returning to the parent screen.
 */
public final class MaskedSourceScreen extends Screen {
    private static final int TITLE_Y = 40;
    private static final int BODY_Y = TITLE_Y + 20;
    private static final int BODY_WIDTH = 300;
    private static final int BUTTON_WIDTH = 220;
    private static final int BUTTON_HEIGHT = 20;
    private static final int GAP = 6;

    /**
     * The texts of the question and its two answers, and what to do with the answer: true for the masked option.
     */
    public record Choice(
            String title,
            String question,
            String wholeLabel, String wholeTooltip,
            String maskedLabel, String maskedTooltip,
            Consumer<Boolean> onChosen
    ) {
    }

    private final Screen parent;
    private final Choice choice;

    public MaskedSourceScreen(Screen parent, Choice choice) {
        // The window title gets a fixed prefix, while the on-screen heading shows the bare title.
        super(Component.literal("ObjToSchematic: " + choice.title()));
        this.parent = parent;
        this.choice = choice;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Both answers and Cancel end here, returning to the screen that opened this one.
        minecraft.gui.setScreen(parent);
    }

    @Override
    protected void init() {
        Component title = Component.literal(choice.title()).setStyle(Style.EMPTY.withBold(true));
        int titleWidth = font.width(title);
        addRenderableWidget(new StringWidget((width - titleWidth) / 2, TITLE_Y, titleWidth, font.lineHeight, title, font));

        MultiLineTextWidget body = new MultiLineTextWidget(Component.literal(choice.question()), font);
        // The text wraps at 300 pixels, or at the screen width minus 20 on narrower screens.
        body.setMaxWidth(Math.min(BODY_WIDTH, width - 20)).setCentered(true);
        // Centred after the wrap width is set, so getWidth reflects the wrapped text.
        body.setX((width - body.getWidth()) / 2);
        body.setY(BODY_Y);
        addRenderableWidget(body);

        int buttonWidth = Math.min(BUTTON_WIDTH, width - 20);
        int buttonX = (width - buttonWidth) / 2;
        // The buttons start 12 pixels below the body's actual height, so a longer question pushes
        // them down.
        int y = body.getY() + body.getHeight() + 12;

        addRenderableWidget(Button.builder(Component.literal(choice.wholeLabel()), b -> choose(false))
                .bounds(buttonX, y, buttonWidth, BUTTON_HEIGHT)
                .tooltip(Tooltip.create(Component.literal(choice.wholeTooltip())))
                .build());
        y += BUTTON_HEIGHT + GAP;

        addRenderableWidget(Button.builder(Component.literal(choice.maskedLabel()), b -> choose(true))
                .bounds(buttonX, y, buttonWidth, BUTTON_HEIGHT)
                .tooltip(Tooltip.create(Component.literal(choice.maskedTooltip())))
                .build());
        // A wider 12-pixel gap separates Cancel from the two answers.
        y += BUTTON_HEIGHT + 12;

        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(buttonX, y, buttonWidth, BUTTON_HEIGHT)
                .build());
    }

    /**
     * The callback runs while this screen is still open, and only then does the screen return to
     * the parent.
     */
    private void choose(boolean maskedPiecesOnly) {
        choice.onChosen().accept(maskedPiecesOnly);
        onClose();
    }
}
