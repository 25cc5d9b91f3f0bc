/*
 * Asks the player to confirm pasting a scene object, listing its name and the block count,
 * distinct types, size, paste mode and estimated time from the PasteSummary. init lays widgets out
 * top-down by advancing a running y past each one. Confirming returns to the parent screen and
 * then runs onConfirm, while Cancel and onClose return without running it.
 */
package pribevo.ots.client.ui;

import java.util.List;

import pribevo.ots.client.scene.SceneObject;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/**
 * Text-only confirmation shown before an object is pasted into the world.
 */
public final class ConfirmPasteScreen extends Screen {

    private static final int TITLE_Y = 40;
    private static final int BODY_WIDTH = 320;
    private static final int BUTTON_WIDTH = 240;
    private static final int BUTTON_HEIGHT = 20;
    private static final int GAP = 6;
    private static final int FACT_HEIGHT = 12;

    private final Screen parent;
    private final SceneObject object;
    private final PasteSummary summary;
    private final Runnable onConfirm;

    public ConfirmPasteScreen(Screen parent, SceneObject object, PasteSummary summary, Runnable onConfirm) {
        super(Component.literal("ObjToSchematic: Confirm Paste"));
        this.parent = parent;
        this.object = object;
        this.summary = summary;
        this.onConfirm = onConfirm;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }

    @Override
    public void onClose() {
        // Escape and the Cancel button both end here, so backing out restores the parent and never
        // runs onConfirm.
        minecraft.gui.setScreen(parent);
    }

    @Override
    protected void init() {
        var title = Component.literal("Paste '" + object.name() + "' into the world?")
            .setStyle(Style.EMPTY.withBold(true));
        var titleWidth = font.width(title);
        // Centred horizontally: on a 400px-wide screen with a 100px title, x = (400 - 100) / 2 =
        // 150.
        addRenderableWidget(new StringWidget((width - titleWidth) / 2, TITLE_Y, titleWidth, font.lineHeight, title, font));

        // Caps the text column at 320px but keeps at least 10px each side, so a 300px-wide screen
        // gives a 280px column at x = 10.
        var bodyWidth = Math.min(BODY_WIDTH, width - 20);
        var bodyX = (width - bodyWidth) / 2;
        var y = TITLE_Y + font.lineHeight + 12;

        // One line per fact.
        for (var fact : facts()) {
            addRenderableWidget(new StringWidget(bodyX, y, bodyWidth, FACT_HEIGHT, Component.literal(fact), font));
            // Each fact takes a fixed 12px row, so the four facts take 48px before the gap.
            y += FACT_HEIGHT;
        }

        y += GAP;
        var note = new MultiLineTextWidget(
            Component.literal("\u00A77Undo is available afterwards for as long as you stay connected.\u00A7r"),
            font
        ).setMaxWidth(bodyWidth).setCentered(true);
        note.setX(bodyX);
        note.setY(y);
        addRenderableWidget(note);
        // The height is read after setMaxWidth, so wrapped note lines push the buttons down by
        // their full height.
        y += note.getHeight() + 12;

        var buttonWidth = Math.min(BUTTON_WIDTH, width - 20);
        var buttonX = (width - buttonWidth) / 2;

        addRenderableWidget(PrimaryButton.of(buttonX, y, buttonWidth, BUTTON_HEIGHT,
                "Paste " + summary.blockCountLabel() + " blocks", this::confirm)
            .withTooltip("Places the blocks on the server. This edits the world for everyone on it."));
        y += BUTTON_HEIGHT + GAP;

        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
            .bounds(buttonX, y, buttonWidth, BUTTON_HEIGHT)
            .tooltip(Tooltip.create(Component.literal("Go back without changing anything.")))
            .build());
    }

    private List<String> facts() {
        // Section-sign codes grey each label and reset before its value; the list order is the
        // on-screen row order.
        return List.of(
            "\u00A77Blocks placed:\u00A7r " + summary.blockCountLabel() + " \u00A77("
                + summary.uniqueBlocks() + " distinct types)\u00A7r",
            "\u00A77Size:\u00A7r " + summary.sizeLabel(),
            "\u00A77Paste mode:\u00A7r " + summary.pasteModeLabel(),
            "\u00A77Estimated time:\u00A7r about " + summary.estimatedSeconds() + "s at the default placement rate"
        );
    }

    private void confirm() {
        // The parent is restored before the callback runs, so a screen that onConfirm opens is not
        // overwritten by this one returning to its parent.
        minecraft.gui.setScreen(parent);
        onConfirm.run();
    }
}
