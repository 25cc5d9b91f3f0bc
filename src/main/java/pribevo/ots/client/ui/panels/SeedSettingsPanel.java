/*
 * Builds the Seed row through SettingItem, with an editable box holding the object's seed and a
 * square reroll icon to its right. Typing a whole number stores it and requests a voxel
 * regeneration without rebuilding the panel. Reroll stores a random int, requests a regeneration
 * and rebuilds the panel so the box shows the new value.
 */
package pribevo.ots.client.ui.panels;

import java.util.Random;
import java.util.function.Consumer;

import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.client.scene.SceneObjectPipeline;
import pribevo.ots.client.ui.IconButton;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** Seed item: a text field for the value plus a Reroll button. */
public final class SeedSettingsPanel {

    private SeedSettingsPanel() {
    }

    /** @return the y just below the seed row. */
    public static int build(Font font, SceneObject object, int x, int y, int width, int fieldHeight, int gap,
            Runnable refreshPanel, Consumer<AbstractWidget> register) {
        boolean busy = object.isBusy();
        return SettingItem.build(font, x, y, width, fieldHeight, gap,
                "Seed",
                "Seeds every random modifier in the stack (e.g. clustering, noise). The same seed always "
                        + "produces the same result. Reroll for a new variation.",
                (wx, wy, ww) -> {
                    int iconSize = fieldHeight;
                    // The icon is a square fieldHeight wide, and the box takes what is left minus
                    // one gap. Width 120, fieldHeight 20 and gap 4 give a 96-wide box and the icon
                    // at wx+100.
                    int boxWidth = ww - iconSize - gap;
                    EditBox seedBox = new EditBox(font, wx, wy, boxWidth, fieldHeight, Component.literal("Seed"));
                    seedBox.setValue(String.valueOf(object.seed()));
                    seedBox.setEditable(!busy);
                    seedBox.setResponder(text -> parseSeedAndUpdate(object, text));
                    register.accept(seedBox);
                    IconButton rerollButton = IconButton.reroll(wx + boxWidth + gap, wy, iconSize, () -> {
                        // Any int can come out, negatives included, and it can be typed back into
                        // the box.
                        object.setSeed(new Random().nextInt());
                        SceneObjectPipeline.requestVoxelRegen(object);
                        refreshPanel.run();
                    });
                    rerollButton.active = !busy;
                    register.accept(rerollButton);
                }, register);
    }

    private static void parseSeedAndUpdate(SceneObject object, String text) {
        try {
            // parseInt accepts a leading sign. Blank text, a lone minus or values outside int
            // range throw and are ignored below.
            int seed = Integer.parseInt(text.trim());
            // Re-entering the current number, such as after deleting and retyping a digit, skips
            // the regeneration.
            if (seed == object.seed()) {
                return;
            }
            object.setSeed(seed);
            SceneObjectPipeline.requestVoxelRegen(object);
        } catch (NumberFormatException ignored) {
            // Partial numeric input; wait for the user to finish typing a valid value.
        }
    }
}
