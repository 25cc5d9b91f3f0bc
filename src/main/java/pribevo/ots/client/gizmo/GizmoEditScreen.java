/*
 * Adapts screen callbacks to GizmoController. Mouse moves, clicks, drags and releases go to the
 * matching controller methods, the three mode keybinds call setMode, and closing the screen ends
 * edit mode.
 */
package pribevo.ots.client.gizmo;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Screen held open while editing so mouse and keyboard input reach the gizmo.
 * It draws only a key hint in the bottom right corner.
 */
public final class GizmoEditScreen extends Screen {
    private static final int HINT_MARGIN = 6;

    public GizmoEditScreen() {
        super(Component.literal("ObjToSchematic: Edit"));
    }

    /**
     * Returning false keeps the game running while the editor is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        // Built from the current key bindings, so rebinding a key changes the hint; formatting
        // codes alternate the colour of key names and labels.
        String hint = "§f" + keyName(GizmoKeybinds.MODE_TRANSLATE) + "§7 Translate  §f"
                + keyName(GizmoKeybinds.MODE_ROTATE) + "§7 Rotate  §f"
                + keyName(GizmoKeybinds.MODE_SCALE) + "§7 Scale  §fEsc§7 Leave";
        Component hintText = Component.literal(hint);
        int width = this.font.width(hintText);
        // Right-aligned by subtracting the text width and margin: on an 854 wide screen with a 200
        // wide hint, x is 648.
        this.addRenderableWidget(new StringWidget(
                this.width - width - HINT_MARGIN,
                this.height - this.font.lineHeight - HINT_MARGIN, width, this.font.lineHeight,
                hintText, this.font));
    }

    private static String keyName(final KeyMapping keybind) {
        return keybind.getTranslatedKeyMessage().getString();
    }

    /**
     * Left empty so no background is drawn over the world.
     */
    @Override
    public void extractBackground(
            final GuiGraphicsExtractor graphics,
            final int mouseX,
            final int mouseY,
            final float partialTick) {
        // render the world normally, no darkening overlay
    }

    @Override
    public void mouseMoved(final double mouseX, final double mouseY) {
        GizmoController.onMouseMoved(mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        // False for non-left buttons and for clicks that miss every handle.
        return GizmoController.onMouseClicked(event.x(), event.y(), event.button());
    }

    @Override
    public boolean mouseDragged(final MouseButtonEvent event, final double dragX, final double dragY) {
        // The drag deltas are ignored because GizmoDrag works from absolute mouse positions.
        return GizmoController.onMouseDragged(event.x(), event.y());
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        // Always reports the release as handled.
        GizmoController.onMouseReleased();
        return true;
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (GizmoKeybinds.MODE_TRANSLATE.matches(event)) {
            GizmoController.setMode(GizmoMode.TRANSLATE);
            return true;
        }
        if (GizmoKeybinds.MODE_ROTATE.matches(event)) {
            GizmoController.setMode(GizmoMode.ROTATE);
            return true;
        }
        if (GizmoKeybinds.MODE_SCALE.matches(event)) {
            GizmoController.setMode(GizmoMode.SCALE);
            return true;
        }
        // Other keys take the default screen handling, including Esc, which the hint labels Leave.
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // By the time exitEditMode runs the screen may no longer be the one shown, and its screen
        // check then leaves the display alone.
        super.onClose();
        GizmoController.exitEditMode();
    }
}
