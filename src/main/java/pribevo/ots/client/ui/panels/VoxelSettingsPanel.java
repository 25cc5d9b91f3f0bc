/*
 * Builds the voxelisation settings rows for one scene object as a vertical column of widgets. It
 * picks splat rows when the object carries splats and mesh rows otherwise, then appends the
 * interior and modifier-stack sections. Each builder takes the current y, lays out rows through
 * SettingItem.build, hands every widget to register and returns the y just below its last row, so
 * sections chain top to bottom. Every control builds a new settings record that copies all fields
 * but the one it edits, stores it on the object and asks SceneObjectPipeline to regenerate voxels.
 * Controls are disabled while the object is busy.
 */
package pribevo.ots.client.ui.panels;

import java.util.function.Consumer;
import java.util.function.DoubleFunction;

import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.client.scene.SceneObjectPipeline;
import pribevo.ots.client.ui.IconButton;
import pribevo.ots.client.ui.RangedValueSlider;
import pribevo.ots.core.splat.SplatVoxeliseSettings;
import pribevo.ots.core.voxel.VoxelBlendMode;
import pribevo.ots.core.voxel.VoxeliseAlgorithm;
import pribevo.ots.core.voxel.VoxeliseSettings;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.network.chat.Component;

public final class VoxelSettingsPanel {

    private VoxelSettingsPanel() {}

    /**
     * Returns the y below the last widget of the final section. rowHeight is only passed on to the
     * modifier stack, and refreshPanel reaches only the mesh rows and the later sections.
     */
    public static int build(
        final Font font,
        final SceneObject object,
        final int x, final int y,
        final int width, final int fieldHeight, final int rowHeight, final int gap,
        final Runnable refreshPanel,
        final Consumer<AbstractWidget> register
    ) {
        // A non-null splats() selects the splat path. The two paths edit different records,
        // SplatVoxeliseSettings and VoxeliseSettings, so only the record matching the object's
        // source is exposed.
        final int yAfterType = object.splats() != null
            ? buildSplatRows(font, object, x, y, width, fieldHeight, gap, register)
            : buildMeshRows(font, object, x, y, width, fieldHeight, gap, refreshPanel, register);

        // Each section starts at the y the previous one returned, so sections never overlap.
        final int yAfterInterior = InteriorSettingsPanel.build(font, object, x, yAfterType, width, fieldHeight, gap, refreshPanel, register);
        return VoxelModifierStackPanel.build(font, object, x, yAfterInterior, width, fieldHeight, rowHeight, gap, refreshPanel, register);
    }

    private static int buildMeshRows(
        final Font font, final SceneObject object,
        final int x, int y,
        final int width, final int fieldHeight, final int gap,
        final Runnable refreshPanel,
        final Consumer<AbstractWidget> register
    ) {
        // Busy is read once at build time, so a control's active state only changes when the panel
        // is rebuilt.
        final boolean busy = object.isBusy();
        // This snapshot only seeds the widgets' starting values. Every callback re-reads
        // object.voxeliseSettings(), so a change made in one row since the build is not
        // overwritten by another row.
        final VoxeliseSettings settings = object.voxeliseSettings();

        y = SettingItem.build(font, x, y, width, fieldHeight, gap,
            "Algorithm",
            "The voxeliser algorithm determines how triangles are converted into voxels.",
            (wx, wy, ww) -> {
                // Offers every algorithm constant in declaration order, labelled via capitalize,
                // so a constant named EXAMPLE shows as "Example".
                final CycleButton<VoxeliseAlgorithm> cycle = CycleButton.builder(
                        (VoxeliseAlgorithm a) -> Component.literal(capitalize(a.name())),
                        settings.algorithm())
                    .withValues(VoxeliseAlgorithm.values())
                    .displayOnlyValue()
                    .create(wx, wy, ww, fieldHeight, Component.empty(), (btn, newVal) -> {
                        // Reads the live settings, not the captured snapshot, so the other three
                        // fields keep any edits made after this row was built.
                        final VoxeliseSettings cur = object.voxeliseSettings();
                        object.setVoxeliseSettings(new VoxeliseSettings(
                            newVal,
                            cur.textureAreaSampling(),
                            cur.normalBias(),
                            cur.blendMode()
                        ));
                        SceneObjectPipeline.requestVoxelRegen(object);
                    });
                cycle.active = !busy;
                register.accept(cycle);
            },
            register
        );

        y = SettingItem.build(font, x, y, width, fieldHeight, gap,
            "Texture Area Sampling",
            "Averages the texture colour over the area each voxel covers instead of sampling at a single point. Reduces aliasing on high-frequency textures.",
            (wx, wy, ww) -> {
                final Checkbox cb = Checkbox.builder(Component.empty(), font)
                    .pos(wx, wy)
                    .selected(settings.textureAreaSampling())
                    .onValueChange((cbox, val) -> {
                        final VoxeliseSettings cur = object.voxeliseSettings();
                        object.setVoxeliseSettings(new VoxeliseSettings(
                            cur.algorithm(),
                            val,
                            cur.normalBias(),
                            cur.blendMode()
                        ));
                        SceneObjectPipeline.requestVoxelRegen(object);
                    })
                    .build();
                cb.active = !busy;
                register.accept(cb);
            },
            register
        );

        y = SettingItem.build(font, x, y, width, fieldHeight, gap,
            "Normal Bias",
            "Shifts each triangle along its surface normal before voxelising. Positive values move voxels outward, negative values move them inward.",
            (wx, wy, ww) -> {
                // The reset button is a square fieldHeight wide, and the slider takes the rest
                // minus one gap. For example, ww 200, fieldHeight 20 and gap 4 give a 176-wide
                // slider with the button at wx + 180.
                final int resetSize = fieldHeight;
                final int sliderWidth = ww - resetSize - gap;

                final NormalBiasSlider slider = new NormalBiasSlider(object, wx, wy, sliderWidth, fieldHeight, settings.normalBias());
                slider.active = !busy;
                register.accept(slider);

                final IconButton reset = IconButton.reset(wx + sliderWidth + gap, wy, resetSize,
                    () -> {
                        final VoxeliseSettings cur = object.voxeliseSettings();
                        object.setVoxeliseSettings(new VoxeliseSettings(
                            cur.algorithm(),
                            cur.textureAreaSampling(),
                            0.0f,
                            cur.blendMode()
                        ));
                        SceneObjectPipeline.requestVoxelRegen(object);
                        // The reset writes the settings directly and never moves the slider
                        // widget, so the panel is rebuilt to show 0.00 at the slider's centre.
                        refreshPanel.run();
                    });
                reset.active = !busy;
                register.accept(reset);
            },
            register
        );

        // The final mesh row. Its y is returned as the y after the mesh section.
        return blendModeRow(font, x, y, width, fieldHeight, gap, busy, register,
            "How a voxel resolves the colours of the several triangles that land on it. "
                + "Replace keeps whichever was rasterised last. The other modes combine every "
                + "triangle that reached the voxel.",
            settings.blendMode(),
            newVal -> {
                final VoxeliseSettings cur = object.voxeliseSettings();
                object.setVoxeliseSettings(new VoxeliseSettings(
                    cur.algorithm(),
                    cur.textureAreaSampling(),
                    cur.normalBias(),
                    newVal
                ));
                SceneObjectPipeline.requestVoxelRegen(object);
            }
        );
    }

    /**
     * Takes no refreshPanel because no splat control changes a value that another widget displays.
     */
    private static int buildSplatRows(
        final Font font, final SceneObject object,
        final int x, int y,
        final int width, final int fieldHeight, final int gap,
        final Consumer<AbstractWidget> register
    ) {
        final boolean busy = object.isBusy();

        // The slider spans 0.6 to 3.5 standard deviations and shows one decimal, so 1.25 reads
        // "1.3σ" under String.format's rounding.
        y = splatSlider(font, object, x, y, width, fieldHeight, gap, busy, register,
            "Gaussian Reach",
            "How far each gaussian is allowed to reach, in standard deviations. Higher values "
                + "spread colour further and fill gaps, lower values keep detail crisp.",
            0.6, 3.5, object.splatVoxeliseSettings().sigma(),
            v -> String.format("%.1f\u03c3", v),
            (current, v) -> new SplatVoxeliseSettings((float) v, current.densityThreshold(), current.outlierTrim(), current.hollow(), current.blendMode()));

        // The cutoff spans 0.02 to 3.0 and shows two decimals.
        y = splatSlider(font, object, x, y, width, fieldHeight, gap, busy, register,
            "Density Cutoff",
            "How much accumulated gaussian weight a cell needs before it becomes a voxel. "
                + "Higher values keep only solid interiors, lower values keep wispy edges.",
            0.02, 3.0, object.splatVoxeliseSettings().densityThreshold(),
            v -> String.format("%.2f", v),
            (current, v) -> new SplatVoxeliseSettings(current.sigma(), (float) v, current.outlierTrim(), current.hollow(), current.blendMode()));

        // The trim spans 0 to 5 percent and is shown scaled by 100, so 0.025 reads "2.5%".
        y = splatSlider(font, object, x, y, width, fieldHeight, gap, busy, register,
            "Outlier Trim",
            "Fraction of gaussians ignored at each end of every axis. Stray floaters would "
                + "otherwise stretch the model's bounds and shrink the subject.",
            0.0, 0.05, object.splatVoxeliseSettings().outlierTrim(),
            v -> String.format("%.1f%%", v * 100.0),
            (current, v) -> new SplatVoxeliseSettings(current.sigma(), current.densityThreshold(), (float) v, current.hollow(), current.blendMode()));

        y = SettingItem.build(font, x, y, width, fieldHeight, gap,
            "Hollow Gaussian",
            "Drops voxels whose six face neighbours are all filled. Those are never visible, "
                + "and removing them cuts the block count an apply places. A cloud voxelises "
                + "solid where a mesh voxelises to a shell, so this is the splat counterpart of "
                + "Fill Interior below. The two are opposites, not variants.",
            (wx, wy, ww) -> {
                // The starting state is read from the object itself, since no splat settings
                // snapshot is captured.
                final Checkbox cb = Checkbox.builder(Component.empty(), font)
                    .pos(wx, wy)
                    .selected(object.splatVoxeliseSettings().hollow())
                    .onValueChange((cbox, val) -> {
                        // Re-reads the current record so the slider values set since the build are
                        // kept.
                        final SplatVoxeliseSettings cur = object.splatVoxeliseSettings();
                        object.setSplatVoxeliseSettings(new SplatVoxeliseSettings(cur.sigma(), cur.densityThreshold(), cur.outlierTrim(), val, cur.blendMode()));
                        SceneObjectPipeline.requestVoxelRegen(object);
                    })
                    .build();
                cb.active = !busy;
                register.accept(cb);
            },
            register
        );

        // The final splat row. Its y is returned as the y after the splat section.
        return blendModeRow(font, x, y, width, fieldHeight, gap, busy, register,
            "How a voxel resolves the colours of the several gaussians reaching it. Average "
                + "weights each one by how much density it contributed. The other modes ignore "
                + "weight and pick from the colours directly.",
            object.splatVoxeliseSettings().blendMode(),
            newVal -> {
                final SplatVoxeliseSettings cur = object.splatVoxeliseSettings();
                object.setSplatVoxeliseSettings(new SplatVoxeliseSettings(cur.sigma(), cur.densityThreshold(), cur.outlierTrim(), cur.hollow(), newVal));
                SceneObjectPipeline.requestVoxelRegen(object);
            }
        );
    }

    /**
     * One label/control row choosing which {@link VoxelBlendMode} an object's voxels use.
     * Shared by both voxeliser paths.
     */
    private static int blendModeRow(
        final Font font,
        final int x, final int y, final int width, final int fieldHeight, final int gap,
        final boolean busy,
        final Consumer<AbstractWidget> register,
        final String description,
        final VoxelBlendMode initialValue,
        final Consumer<VoxelBlendMode> onChange
    ) {
        // The returned y is whatever SettingItem.build computes after placing this one row.
        return SettingItem.build(font, x, y, width, fieldHeight, gap,
            "Blend Mode",
            description,
            (wx, wy, ww) -> {
                // Cycles through every blend mode and labels each by displayName(). Any choice is
                // forwarded to onChange, which owns the rebuilding of the settings record.
                final CycleButton<VoxelBlendMode> cycle = CycleButton.builder(
                        (VoxelBlendMode mode) -> Component.literal(mode.displayName()),
                        initialValue)
                    .withValues(VoxelBlendMode.values())
                    .displayOnlyValue()
                    .create(wx, wy, ww, fieldHeight, Component.empty(),
                        (btn, newVal) -> onChange.accept(newVal));
                cycle.active = !busy;
                register.accept(cycle);
            },
            register
        );
    }

    /**
     * A generic splat slider row between min and max. On each change it asks update for a
     * replacement record built from the object's current splat settings and the new value, stores
     * it and requests a voxel rebuild.
     */
    private static int splatSlider(
        final Font font, final SceneObject object,
        final int x, final int y,
        final int width, final int fieldHeight, final int gap,
        final boolean busy,
        final Consumer<AbstractWidget> register,
        final String title, final String description,
        final double min, final double max, final double initial,
        final DoubleFunction<String> format,
        final SplatSettingUpdate update
    ) {
        return SettingItem.build(font, x, y, width, fieldHeight, gap, title, description, (wx, wy, ww) -> {
            final RangedValueSlider slider = new RangedValueSlider(wx, wy, ww, fieldHeight, min, max, initial, format,
                value -> {
                    object.setSplatVoxeliseSettings(update.apply(object.splatVoxeliseSettings(), value));
                    SceneObjectPipeline.requestVoxelRegen(object);
                });
            slider.active = !busy;
            register.accept(slider);
        }, register);
    }

    /**
     * Given the current splat settings and a new slider value, returns a copy with one field
     * replaced, narrowing the double to float as the record needs.
     */
    @FunctionalInterface
    private interface SplatSettingUpdate {
        SplatVoxeliseSettings apply(SplatVoxeliseSettings current, double value);
    }

    /**
     * Maps the slider's 0 to 1 position linearly onto a bias from -1 to 1. A bias of 0.5 starts at
     * position 0.75, and position 0.25 gives a bias of -0.5.
     */
    private static final class NormalBiasSlider extends AbstractSliderButton {

        private final SceneObject object;

        NormalBiasSlider(final SceneObject object, final int x, final int y, final int w, final int h, final float initialBias) {
            super(x, y, w, h, Component.empty(), (initialBias + 1.0) / 2.0);
            this.object = object;
            // Sets the label so it shows the starting bias instead of the empty message passed to
            // super.
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            final float bias = (float) (this.value * 2.0 - 1.0);
            this.setMessage(Component.literal(String.format("%.2f", bias)));
        }

        @Override
        protected void applyValue() {
            // Uses the same mapping as updateMessage, so the stored bias matches the label. Every
            // value change stores new settings and requests a rebuild.
            final float bias = (float) (this.value * 2.0 - 1.0);
            final VoxeliseSettings cur = this.object.voxeliseSettings();
            this.object.setVoxeliseSettings(new VoxeliseSettings(
                cur.algorithm(),
                cur.textureAreaSampling(),
                bias,
                cur.blendMode()
            ));
            SceneObjectPipeline.requestVoxelRegen(this.object);
        }
    }

    /**
     * Lower-cases the whole string, then upper-cases its first character, so "VOXEL_RAY" becomes
     * "Voxel_ray" and underscores stay. charAt(0) needs a non-empty string, which every enum name
     * is.
     */
    private static String capitalize(final String s) {
        final String lower = s.toLowerCase();
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }
}
