package pribevo.ots.client.ui.panels;

import java.util.function.Consumer;

import pribevo.ots.client.atlas.ClientBlockAtlas;
import pribevo.ots.client.atlas.ObjectPalette;
import pribevo.ots.client.atlas.RuntimeAtlasBuilder;
import pribevo.ots.client.atlas.SuppressionCurveCache;
import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.client.scene.SceneObjectPipeline;
import pribevo.ots.client.ui.BlockPaletteScreen;
import pribevo.ots.client.ui.PaletteNotice;
import pribevo.ots.client.ui.RangedValueSlider;
import pribevo.ots.client.ui.SliderScale;
import pribevo.ots.core.block.SuppressionCurve;
import pribevo.ots.net.PasteMode;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Builds the "Block Settings" section: block palette, texture, block count and paste mode controls. */
public final class BlockSettingsPanel {
    /** Maps the "Texture Smoothness" slider onto its weight through a power of four. */
    private static final double TEXTURE_SMOOTHNESS_EXPONENT = 4.0;

    private BlockSettingsPanel() {}

    /**
     * Builds the rows for {@code object} into {@code y} and returns the y they end at. Widgets are added
     * to the screen through {@code register} — nothing is rendered here, the caller owns the draw pass.
     */
    public static int build(Font font, Screen screen, SceneObject object, int x, int y, int width, int fieldHeight, int rowHeight, int gap, Runnable refreshPanel, Consumer<AbstractWidget> register) {
        boolean busy = object.isBusy();

        y = SettingItem.build(font, x, y, width, fieldHeight, gap, "Block Palette",
            "Determines what blocks will be used. " + PaletteNotice.text(),
            (wx, wy, ww) -> {
                Button editPalette = Button.builder(Component.literal("Edit…"),
                    b -> Minecraft.getInstance().gui.setScreen(new BlockPaletteScreen(screen, object)))
                    .bounds(wx, wy, ww, fieldHeight).build();
                editPalette.active = !busy;
                register.accept(editPalette);
            }, register);

        // Looked up once per build and shared by the slider's value label.
        SuppressionCurve suppression = suppressionCurve(object);

        y = SettingItem.build(font, x, y, width, fieldHeight, gap, "Texture Smoothness",
            "How strongly to avoid blocks whose texture is a noisy mix of colours. A target block averages out to pink, but pink wool reads far cleaner at that colour. The number beside the value is how many of this object's palette blocks the setting has priced out entirely. Raise it until the noisy ones are gone, and watch that count for how much of the palette it costs. At 'Off' only a block's average colour matters.",
            (wx, wy, ww) -> {
                // The slider spans 0 to 3 on a fourth-power scale, which gives low weights most of
                // the travel.
                RangedValueSlider slider = new RangedValueSlider(wx, wy, ww, fieldHeight,
                    0.0, 3.0,
                    object.blockifySettings().textureNoiseWeight(), SliderScale.power(TEXTURE_SMOOTHNESS_EXPONENT),
                    value -> textureSmoothnessLabel(value, suppression),
                    value -> {
                        // The settings are replaced with a copied variant rather than mutated,
                        // then a block regen is queued.
                        object.setBlockifySettings(object.blockifySettings().withTextureNoiseWeight((float) value));
                        SceneObjectPipeline.requestBlockRegen(object);
                    });
                slider.active = !busy;
                register.accept(slider);
            }, register);

        y = BlockCountLimitsPanel.build(font, object, x, y, width, fieldHeight, rowHeight, gap, refreshPanel, register);

        y = BlockBreakdownPanel.build(font, object, x, y, width, fieldHeight, rowHeight, gap, register);

        y = SettingItem.build(font, x, y, width, fieldHeight, gap, "Paste Mode",
            "'Replace All' overwrites whatever is already in the world. 'Keep Solid' only replaces air and non-solid blocks (plants, water, snow), leaving existing terrain intact.",
            (wx, wy, ww) -> {
                CycleButton<PasteMode> modeButton = CycleButton.<PasteMode>builder(value -> Component.literal(pasteModeLabel(value)), object.pasteMode())
                    .withValues(PasteMode.values())
                    .displayOnlyValue()
                    .create(wx, wy, ww, fieldHeight, Component.empty(), (button, value) -> { object.setPasteMode(value); refreshPanel.run(); });
                modeButton.active = !busy;
                register.accept(modeButton);
            }, register);

        return y;
    }

    /** The slider's value readout: the weight, then how many palette blocks it prices out entirely. */
    private static String textureSmoothnessLabel(double value, SuppressionCurve suppression) {
        // Any weight at or below zero reads "Off" with no filtered count.
        if (value <= 0.0) return "Off";
        // Below 0.1 three decimals are shown so small weights such as 0.004 don't all print as
        // 0.00.
        String number = String.format(value < 0.1 ? "%.3f" : "%.2f", value);
        return number + " · " + suppression.countAt((float) value) + " filtered";
    }

    /** The curve for this object's palette, from the cache — or an empty one if there is no atlas yet. */
    private static SuppressionCurve suppressionCurve(SceneObject object) {
        ClientBlockAtlas atlas = RuntimeAtlasBuilder.peek();
        // With no atlas built yet the count falls back to an empty curve rather than failing.
        if (atlas == null) return SuppressionCurve.empty();
        return SuppressionCurveCache.forPalette(atlas.atlas(), ObjectPalette.idsFor(object, atlas));
    }

    private static String pasteModeLabel(PasteMode mode) {
        // The switch has no default, so a new PasteMode constant will not compile until it gets a
        // label here.
        return switch (mode) {
            case REPLACE_ALL -> "Replace All";
            case KEEP_SOLID -> "Keep Solid";
        };
    }
}
