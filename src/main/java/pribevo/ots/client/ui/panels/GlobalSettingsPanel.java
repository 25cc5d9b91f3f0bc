package pribevo.ots.client.ui.panels;

import java.util.function.Consumer;

import pribevo.ots.client.config.OtsClientConfig;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.network.chat.Component;

/** Builds the panel shown while no object is selected: global settings followed by the shortcut legend. */
public final class GlobalSettingsPanel {
    private GlobalSettingsPanel() {}

    /**
     * Builds the panel's content starting at {@code y} and returns the y it ends at, with widgets added
     * through {@code register}. {@code refreshPanel} rebuilds the panel so label-only toggles update.
     */
    public static int build(Font font, int x, int y, int width, int fieldHeight, int gap, Runnable refreshPanel, Consumer<AbstractWidget> register) {
        register.accept(new StringWidget(x, y, width, fieldHeight, Component.literal("§nSettings§r"), font));
        // The heading takes one field height plus a gap before the first setting row.
        y += fieldHeight + gap;

        y = SettingItem.build(font, x, y, width, fieldHeight, gap, "Easy Place",
            "Right-click a ghost block to build it by hand. When on, that block is picked into your hand first, so you always place what the preview shows.",
            (wx, wy, ww) -> register.accept(CycleButton.onOffBuilder(OtsClientConfig.get().easyPlaceEnabled())
                .displayOnlyValue()
                .create(wx, wy, ww, fieldHeight, Component.empty(),
                    (button, value) -> OtsClientConfig.setEasyPlace(value))),
            register);

        y = SettingItem.build(font, x, y, width, fieldHeight, gap, "Setting Descriptions",
            "Print the explanation under every setting's name.",
            (wx, wy, ww) -> register.accept(CycleButton.onOffBuilder(OtsClientConfig.get().settingDescriptionsVisible())
                .displayOnlyValue()
                .create(wx, wy, ww, fieldHeight, Component.empty(),
                    (button, value) -> {
                        OtsClientConfig.setShowSettingDescriptions(value);
                        // Rebuilding is needed because descriptions are laid out at build time,
                        // not drawn on demand.
                        refreshPanel.run();
                    })),
            register);

        // An extra gap separates the settings from the shortcut legend.
        y += gap;
        return ShortcutLegend.build(font, x, y, width, fieldHeight, gap, register);
    }
}
