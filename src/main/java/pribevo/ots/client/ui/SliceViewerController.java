package pribevo.ots.client.ui;

import pribevo.ots.client.scene.OtsClientState;
import pribevo.ots.client.scene.SliceMode;
import pribevo.ots.client.scene.SliceSettings;

import net.minecraft.client.Minecraft;

/**
 * Keybind handling for the slice viewer: stepping the selected object's layer up or down. No-op
 * while the object's slice viewer is off.
 */
public final class SliceViewerController {
    private SliceViewerController() {
    }

    public static void tick(Minecraft client) {
        // Drain both click queues every tick.
        while (SliceKeybinds.LAYER_UP.consumeClick()) {
            // Each queued press moves one layer, so several presses within a tick all count.
            step(1);
        }
        while (SliceKeybinds.LAYER_DOWN.consumeClick()) {
            step(-1);
        }
    }

    private static void step(int delta) {
        OtsClientState.selected().ifPresent(object -> {
            SliceSettings slice = object.sliceSettings();
            // Presses while slicing is off are consumed and discarded rather than kept for later.
            if (slice.mode() == SliceMode.OFF) {
                return;
            }
            // No bound is applied here; any limiting of the layer is left to withLayer.
            object.setSliceSettings(slice.withLayer(slice.layer() + delta));
            // Keeps an open object manager screen showing the new layer.
            ObjectManagerScreenController.refreshIfShowing(object);
        });
    }
}
