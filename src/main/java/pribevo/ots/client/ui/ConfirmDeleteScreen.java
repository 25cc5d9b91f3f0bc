/*
 * Asks the user to confirm deleting one scene object before anything is removed. The constructor
 * keeps the parent screen, the object and a callback. init lays out a bold centred title, a
 * wrapped body whose wording depends on whether the object was applied, and Delete and Cancel
 * buttons stacked beneath that body. Delete returns to the parent and then runs the callback;
 * Cancel and closing only return to the parent, so the callback runs on Delete alone.
 */
package pribevo.ots.client.ui;

import pribevo.ots.client.scene.SceneObject;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/**
 * The confirmation gate for deleting a whole object: its settings,
 * modifiers and masks go with it, with no undo.
 */
public final class ConfirmDeleteScreen extends Screen {
    private static final int TITLE_Y = 40;
    private static final int BODY_Y = 60;
    private static final int BODY_WIDTH = 300;
    private static final int BUTTON_WIDTH = 220;
    private static final int BUTTON_HEIGHT = 20;
    private static final int GAP = 6;

    private final Screen parent;
    private final SceneObject object;
    /**
     * Performs the actual removal; this screen never touches the object itself and runs this only
     * from the Delete button.
     */
    private final Runnable onConfirm;

    public ConfirmDeleteScreen(Screen parent, SceneObject object, Runnable onConfirm) {
        super(Component.literal("ObjToSchematic: Delete Object"));
        this.parent = parent;
        this.object = object;
        this.onConfirm = onConfirm;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    protected void init() {
        Component title =
                Component.literal("Delete '" + object.name() + "'?").setStyle(Style.EMPTY.withBold(true));
        int titleWidth = font.width(title);
        addRenderableWidget(new StringWidget(
                (width - titleWidth) / 2,
                TITLE_Y,
                titleWidth,
                font.lineHeight,
                title,
                font));

        // The wrap width leaves 10 px either side on narrow screens: a 250 px screen gives
        // min(300, 230) = 230.
        MultiLineTextWidget body = new MultiLineTextWidget(Component.literal(bodyText()), font)
                .setMaxWidth(Math.min(BODY_WIDTH, width - 20))
                .setCentered(true);
        // Centring happens after wrapping, since the widget's width is only settled once the max
        // width is set.
        body.setX((width - body.getWidth()) / 2);
        body.setY(BODY_Y);
        addRenderableWidget(body);

        int buttonWidth = Math.min(BUTTON_WIDTH, width - 20);
        int buttonX = (width - buttonWidth) / 2;
        // Buttons start below the measured body, so the longer text for an applied object pushes
        // them down instead of overlapping it.
        int y = body.getY() + body.getHeight() + GAP * 2;
        addRenderableWidget(Button.builder(Component.literal("Delete"), (b) -> confirm())
                .bounds(buttonX, y, buttonWidth, BUTTON_HEIGHT)
                .tooltip(Tooltip.create(Component.literal(
                        "Remove this object from the scene. This can't be undone.")))
                .build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), (b) -> this.onClose())
                .bounds(buttonX, y + BUTTON_HEIGHT + GAP, buttonWidth, BUTTON_HEIGHT)
                .tooltip(Tooltip.create(Component.literal("Keep the object.")))
                .build());
    }

    private String bodyText() {
        String lost = "Its settings, modifiers and masks go with it, and this can't be undone.";
        // Only an applied object gets the sentence about blocks already pasted into the world.
        if (object.isApplied()) {
            return lost + " Blocks already pasted into the world stay where they are."
                    + " Your model file in ots/models/ is untouched.";
        }
        return lost + " Your model file in ots/models/ is untouched.";
    }

    private void confirm() {
        // Return to the parent first, then run the deletion.
        minecraft.gui.setScreen(parent);
        onConfirm.run();
    }
}
