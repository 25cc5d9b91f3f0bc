/*
 * Builds the voxel-modifier section of a scene object's panel from the object's stored modifier
 * list: each entry gets a header and a body of controls, followed by an add button and an optional
 * picker. Every control callback re-reads the modifier stored at its captured index and builds a
 * replacement record with one field changed. It then writes a copied list back through
 * setInstance, which also requests voxel regeneration. Edits that change the number of rows or
 * entries call refreshPanel so the panel is rebuilt with fresh indices, while plain value edits
 * skip the rebuild and leave the current widgets in place. The add-menu open flag is kept on the
 * SceneObject, so it survives those rebuilds.
 */
package pribevo.ots.client.ui.panels;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

import pribevo.ots.client.api.ClientEntitlements;
import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.client.scene.SceneObjectPipeline;
import pribevo.ots.client.telemetry.Telemetry;
import pribevo.ots.client.ui.DropdownList;
import pribevo.ots.client.ui.IconButton;
import pribevo.ots.client.ui.ModifierStackWidget;
import pribevo.ots.client.ui.RangedValueSlider;
import pribevo.ots.core.common.ColorRgb;
import pribevo.ots.core.voxel.modifiers.AmbientOcclusionModifier;
import pribevo.ots.core.voxel.modifiers.BlurModifier;
import pribevo.ots.core.voxel.modifiers.ClusteringModifier;
import pribevo.ots.core.voxel.modifiers.ContrastModifier;
import pribevo.ots.core.voxel.modifiers.DitheringModifier;
import pribevo.ots.core.voxel.modifiers.EdgeHighlightModifier;
import pribevo.ots.core.voxel.modifiers.HsvModifier;
import pribevo.ots.core.voxel.modifiers.KuwaharaModifier;
import pribevo.ots.core.voxel.modifiers.MedianCutModifier;
import pribevo.ots.core.voxel.modifiers.NoiseModifier;
import pribevo.ots.core.voxel.modifiers.PaletteModifier;
import pribevo.ots.core.voxel.modifiers.QuantisationModifier;
import pribevo.ots.core.voxel.modifiers.RemapModifier;
import pribevo.ots.core.voxel.modifiers.SharpeningModifier;
import pribevo.ots.core.voxel.modifiers.VoxelModifier;
import pribevo.ots.core.voxel.modifiers.VoxelModifierInstance;
import pribevo.ots.core.voxel.modifiers.VoxelModifierKind;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.network.chat.Component;

/**
 * Renders a {@link SceneObject}'s ordered {@code VoxelModifier} stack as the shared
 * {@link ModifierStackWidget} collapsing-header pattern, with a Pro-gated add menu and
 * per-modifier controls. The caller passes this the current layout coordinates.
 */
public final class VoxelModifierStackPanel {

    /**
     * Height of each entry in the add-modifier dropdown, kept apart from the caller's rowHeight.
     */
    private static final int MENU_ROW_HEIGHT = 24;

    /**
     * Only static methods are used, so no instance is ever created.
     */
    private VoxelModifierStackPanel() {
    }

    /**
     * Adds the voxel modifier section starting at {@code y} and returns the next free y.
     * Add-menu items sort Free above Pro and carry the "PRO" marker.
     */
    public static int build(
            final Font font,
            final SceneObject object,
            final int x,
            int y,
            final int width,
            final int fieldHeight,
            final int rowHeight,
            final int gap,
            final Runnable refreshPanel,
            final Consumer<AbstractWidget> register
    ) {
        // Read once per build and captured by every control below, so a change in the busy state
        // only shows after the panel is rebuilt.
        final boolean busy = object.isBusy();
        // This list drives the layout only; callbacks read object.voxelModifiers() again when they
        // fire, because each edit stores a new list.
        final List<VoxelModifierInstance> modifiers = object.voxelModifiers();

        // The § prefix is Minecraft's formatting-code marker; with n it underlines the heading,
        // which takes fieldHeight plus gap.
        register.accept(new StringWidget(x, y, width, fieldHeight, Component.literal("\u00a7nVoxel Modifiers"), font));
        y += fieldHeight + gap;

        // Headers are numbered from one in stack order, so the third entry of a stack whose third
        // modifier is a blur shows "3. Blur".
        for (int i = 0; i < modifiers.size(); i++) {
            final int index = i;
            final VoxelModifierInstance instance = modifiers.get(i);
            final VoxelModifier modifier = instance.modifier();

            // The enabled state is read through a supplier each time it is queried, so a toggle
            // that does not rebuild still shows. Up is offered only when index > 0 and down only
            // when the entry is not last; with three entries, entry 0 gets only down and entry 2
            // only up.
            y = ModifierStackWidget.build(
                    font, x, y, width, fieldHeight, gap, busy,
                    (index + 1) + ". " + labelFor(modifier),
                    () -> object.voxelModifiers().get(index).enabled(),
                    index > 0,
                    index < modifiers.size() - 1,
                    () -> toggleEnabled(object, index),
                    () -> moveModifier(object, index, index - 1, refreshPanel),
                    () -> moveModifier(object, index, index + 1, refreshPanel),
                    () -> removeModifier(object, index, refreshPanel),
                    register
            );

            // The body is laid out directly below the header, and the y after its last control
            // becomes the start of the next entry.
            y = buildBody(font, object, index, modifier, x, y, width, fieldHeight, rowHeight, gap, busy, refreshPanel, register);
        }

        // Stored on the object rather than locally, so it keeps its value across the rebuild that
        // refreshPanel triggers.
        final boolean menuOpen = object.voxelAddModifierMenuOpen();
        // Remembered so the dropdown is anchored at the button's own row after y has moved past
        // it.
        final int triggerY = y;
        final Button addButton = Button.builder(
                        Component.literal("Add modifier " + (menuOpen ? "\u25b2" : "\u25bc")),
                        b -> toggleAddMenu(object, refreshPanel)
                )
                .bounds(x, triggerY, width, fieldHeight)
                .build();
        // Like every control here, the button is inactive while the object is busy.
        addButton.active = !busy;
        register.accept(addButton);
        // Only the button advances y; the dropdown built below does not add to the returned
        // height.
        y += rowHeight;

        if (menuOpen) {
            // Entitlement is read once per build to decide which picker items are selectable;
            // addModifier checks it again when an item is chosen.
            final boolean pro = ClientEntitlements.isPro();
            // Items come from pickerOrder. Pro kinds get a suffix that switches to the §6 colour
            // code for "PRO" and resets with §r. A Pro kind is selectable only when the client is
            // entitled. Choosing an item calls addModifier, the gate callback emits a telemetry
            // event with the kind's id, and dismissing calls closeAddMenu.
            register.accept(new DropdownList<>(
                    font, x, triggerY, width, fieldHeight, MENU_ROW_HEIGHT,
                    pickerOrder(),
                    kind -> kind.isPro() ? kind.label() + " \u00A76PRO\u00A7r" : kind.label(),
                    VoxelModifierKind::description,
                    kind -> !kind.isPro() || pro,
                    kind -> addModifier(object, kind, refreshPanel),
                    kind -> Telemetry.emit("mod_pro_gate_modifier",
                            Map.of("modifier_id", modifierId(kind))),
                    () -> closeAddMenu(object, refreshPanel)
            ));
        }

        // The next free y below the add button.
        return y;
    }

    /**
     * Copies into an ArrayList because the list from List.of cannot be sorted in place. Boolean
     * orders false before true, so free kinds come first. List.sort is stable, so each group keeps
     * the enum's declaration order.
     */
    private static List<VoxelModifierKind> pickerOrder() {
        final List<VoxelModifierKind> ordered = new ArrayList<>(List.of(VoxelModifierKind.values()));
        ordered.sort(Comparator.comparing(VoxelModifierKind::isPro));
        return ordered;
    }

    /**
     * Flips the stored flag and rebuilds, so the button arrow switches between ▲ and ▼ and the
     * dropdown appears or disappears.
     */
    private static void toggleAddMenu(final SceneObject object, final Runnable refreshPanel) {
        object.setVoxelAddModifierMenuOpen(!object.voxelAddModifierMenuOpen());
        refreshPanel.run();
    }

    /**
     * Unlike toggleAddMenu, this always leaves the menu closed, whatever its previous state.
     */
    private static void closeAddMenu(final SceneObject object, final Runnable refreshPanel) {
        object.setVoxelAddModifierMenuOpen(false);
        refreshPanel.run();
    }

    /**
     * A pattern switch expression with no default compiles only when it covers every permitted
     * subtype of VoxelModifier. A new subtype therefore needs a case here and one in buildBody.
     */
    private static String labelFor(final VoxelModifier modifier) {
        return switch (modifier) {
            case HsvModifier m -> "HSV";
            case ContrastModifier m -> "Contrast";
            case DitheringModifier m -> "Dithering";
            case NoiseModifier m -> "Noise";
            case QuantisationModifier m -> "Quantisation";
            case SharpeningModifier m -> "Sharpening";
            case BlurModifier m -> "Blur";
            case RemapModifier m -> "Remap";
            case EdgeHighlightModifier m -> "Edge Highlight";
            case AmbientOcclusionModifier m -> "Ambient Occlusion";
            case ClusteringModifier m -> "Clustering";
            case KuwaharaModifier m -> "Kuwahara";
            case MedianCutModifier m -> "Median Cut";
            case PaletteModifier m -> "Colour Palette";
        };
    }

    /**
     * Picks the controls by the modifier's runtime type and returns the y below them; each slider
     * adds one rowHeight.
     */
    private static int buildBody(
            final Font font,
            final SceneObject object,
            final int index,
            final VoxelModifier modifier,
            final int x,
            int y,
            final int width,
            final int fieldHeight,
            final int rowHeight,
            final int gap,
            final boolean busy,
            final Runnable refreshPanel,
            final Consumer<AbstractWidget> register
    ) {
        return switch (modifier) {
            // Each HSV slider reads the stored record when it fires and replaces only its own
            // field. Moving hue to 44.6 stores hue 45 with the saturation and value currently
            // stored, including changes made since this build.
            case HsvModifier m -> {
                y = addSlider(x, y, width, fieldHeight, rowHeight, busy,
                        -180, 180, m.hue(), "Hue", true,
                        v -> { final HsvModifier c = current(object, index); updateModifier(object, index, new HsvModifier((int) Math.round(v), c.saturation(), c.value())); },
                        register);
                y = addSlider(x, y, width, fieldHeight, rowHeight, busy,
                        0, 200, m.saturation(), "Saturation", true,
                        v -> { final HsvModifier c = current(object, index); updateModifier(object, index, new HsvModifier(c.hue(), (int) Math.round(v), c.value())); },
                        register);
                yield addSlider(x, y, width, fieldHeight, rowHeight, busy,
                        0, 200, m.value(), "Value", true,
                        v -> { final HsvModifier c = current(object, index); updateModifier(object, index, new HsvModifier(c.hue(), c.saturation(), (int) Math.round(v))); },
                        register);
            }
            // A single-field record is rebuilt straight from the slider value, so it needs no read
            // of the stored record.
            case ContrastModifier m -> addSlider(x, y, width, fieldHeight, rowHeight, busy,
                    0, 200, m.contrast(), "Contrast", true,
                    v -> updateModifier(object, index, new ContrastModifier((int) Math.round(v))),
                    register);
            case DitheringModifier m -> addSlider(x, y, width, fieldHeight, rowHeight, busy,
                    0, 64, m.magnitude(), "Magnitude", true,
                    v -> updateModifier(object, index, new DitheringModifier((int) Math.round(v))),
                    register);
            // Both noise values are floats, so the sliders pass isInt false and cast the double;
            // magnitude spans 0 to 100 and is labelled with two decimals.
            case NoiseModifier m -> {
                y = addSlider(x, y, width, fieldHeight, rowHeight, busy,
                        1.0, 8.0, m.scale(), "Scale", false,
                        v -> { final NoiseModifier c = current(object, index); updateModifier(object, index, new NoiseModifier((float) v, c.magnitude())); },
                        register);
                yield addSlider(x, y, width, fieldHeight, rowHeight, busy,
                        0, 100, m.magnitude(), "Magnitude", false,
                        v -> { final NoiseModifier c = current(object, index); updateModifier(object, index, new NoiseModifier(c.scale(), (float) v)); },
                        register);
            }
            // The factor is rounded to the nearest integer in 0 to 255 before the record is
            // rebuilt.
            case QuantisationModifier m -> addSlider(x, y, width, fieldHeight, rowHeight, busy,
                    0, 255, m.factor(), "Factor", true,
                    v -> updateModifier(object, index, new QuantisationModifier((int) Math.round(v))),
                    register);
            // Sharpening and blur strengths stay fractional and are cast to float.
            case SharpeningModifier m -> addSlider(x, y, width, fieldHeight, rowHeight, busy,
                    0.0, 3.0, m.strength(), "Strength", false,
                    v -> updateModifier(object, index, new SharpeningModifier((float) v)),
                    register);
            case BlurModifier m -> addSlider(x, y, width, fieldHeight, rowHeight, busy,
                    0.0, 2.0, m.strength(), "Strength", false,
                    v -> updateModifier(object, index, new BlurModifier((float) v)),
                    register);
            // The remap entry list, its stacked flag and the per-entry radii need a body of their
            // own.
            case RemapModifier m -> buildRemapBody(font, object, index, m, x, y, width, fieldHeight, rowHeight, gap, busy, refreshPanel, register);
            // The constructor order is strength, radius, threshold, hueShift, saturation,
            // noiseVariance. Each of the six callbacks copies the other five from the stored
            // record, so adding a field means updating all six calls.
            case EdgeHighlightModifier m -> {
                y = addSlider(x, y, width, fieldHeight, rowHeight, busy,
                        0.0, 5.0, m.strength(), "Strength", false,
                        v -> { final EdgeHighlightModifier c = current(object, index); updateModifier(object, index, new EdgeHighlightModifier((float) v, c.radius(), c.threshold(), c.hueShift(), c.saturation(), c.noiseVariance())); },
                        register);
                // Radius is an integer from 1 to 3; Math.round turns 2.4 into 2 and 2.5 into 3.
                y = addSlider(x, y, width, fieldHeight, rowHeight, busy,
                        1, 3, m.radius(), "Radius", true,
                        v -> { final EdgeHighlightModifier c = current(object, index); updateModifier(object, index, new EdgeHighlightModifier(c.strength(), (int) Math.round(v), c.threshold(), c.hueShift(), c.saturation(), c.noiseVariance())); },
                        register);
                y = addSlider(x, y, width, fieldHeight, rowHeight, busy,
                        0.0, 0.3, m.threshold(), "Threshold", false,
                        v -> { final EdgeHighlightModifier c = current(object, index); updateModifier(object, index, new EdgeHighlightModifier(c.strength(), c.radius(), (float) v, c.hueShift(), c.saturation(), c.noiseVariance())); },
                        register);
                y = addSlider(x, y, width, fieldHeight, rowHeight, busy,
                        -30, 30, m.hueShift(), "Hue Shift", true,
                        v -> { final EdgeHighlightModifier c = current(object, index); updateModifier(object, index, new EdgeHighlightModifier(c.strength(), c.radius(), c.threshold(), (int) Math.round(v), c.saturation(), c.noiseVariance())); },
                        register);
                y = addSlider(x, y, width, fieldHeight, rowHeight, busy,
                        0, 200, m.saturation(), "Saturation", true,
                        v -> { final EdgeHighlightModifier c = current(object, index); updateModifier(object, index, new EdgeHighlightModifier(c.strength(), c.radius(), c.threshold(), c.hueShift(), (int) Math.round(v), c.noiseVariance())); },
                        register);
                yield addSlider(x, y, width, fieldHeight, rowHeight, busy,
                        0.0, 1.0, m.noiseVariance(), "Variation", false,
                        v -> { final EdgeHighlightModifier c = current(object, index); updateModifier(object, index, new EdgeHighlightModifier(c.strength(), c.radius(), c.threshold(), c.hueShift(), c.saturation(), (float) v)); },
                        register);
            }
            // The five ambient-occlusion sliders use the same copy-all-but-one pattern, in the
            // order strength, radius, threshold, maxDarkening, noiseVariance.
            case AmbientOcclusionModifier m -> {
                y = addSlider(x, y, width, fieldHeight, rowHeight, busy,
                        0.0, 5.0, m.strength(), "Strength", false,
                        v -> { final AmbientOcclusionModifier c = current(object, index); updateModifier(object, index, new AmbientOcclusionModifier((float) v, c.radius(), c.threshold(), c.maxDarkening(), c.noiseVariance())); },
                        register);
                y = addSlider(x, y, width, fieldHeight, rowHeight, busy,
                        1, 3, m.radius(), "Radius", true,
                        v -> { final AmbientOcclusionModifier c = current(object, index); updateModifier(object, index, new AmbientOcclusionModifier(c.strength(), (int) Math.round(v), c.threshold(), c.maxDarkening(), c.noiseVariance())); },
                        register);
                y = addSlider(x, y, width, fieldHeight, rowHeight, busy,
                        0.0, 0.3, m.threshold(), "Threshold", false,
                        v -> { final AmbientOcclusionModifier c = current(object, index); updateModifier(object, index, new AmbientOcclusionModifier(c.strength(), c.radius(), (float) v, c.maxDarkening(), c.noiseVariance())); },
                        register);
                y = addSlider(x, y, width, fieldHeight, rowHeight, busy,
                        0.0, 1.0, m.maxDarkening(), "Max Darkening", false,
                        v -> { final AmbientOcclusionModifier c = current(object, index); updateModifier(object, index, new AmbientOcclusionModifier(c.strength(), c.radius(), c.threshold(), (float) v, c.noiseVariance())); },
                        register);
                yield addSlider(x, y, width, fieldHeight, rowHeight, busy,
                        0.0, 0.2, m.noiseVariance(), "Variation", false,
                        v -> { final AmbientOcclusionModifier c = current(object, index); updateModifier(object, index, new AmbientOcclusionModifier(c.strength(), c.radius(), c.threshold(), c.maxDarkening(), (float) v)); },
                        register);
            }
            // Clusters and iterations share a 1 to 32 integer range, and each slider keeps the
            // other value from the stored record.
            case ClusteringModifier m -> {
                y = addSlider(x, y, width, fieldHeight, rowHeight, busy,
                        1, 32, m.clusters(), "Clusters", true,
                        v -> { final ClusteringModifier c = current(object, index); updateModifier(object, index, new ClusteringModifier((int) Math.round(v), c.iterations())); },
                        register);
                yield addSlider(x, y, width, fieldHeight, rowHeight, busy,
                        1, 32, m.iterations(), "Iterations", true,
                        v -> { final ClusteringModifier c = current(object, index); updateModifier(object, index, new ClusteringModifier(c.clusters(), (int) Math.round(v))); },
                        register);
            }
            // Kuwahara has a single integer radius from 1 to 4.
            case KuwaharaModifier m -> addSlider(x, y, width, fieldHeight, rowHeight, busy,
                    1, 4, m.radius(), "Radius", true,
                    v -> updateModifier(object, index, new KuwaharaModifier((int) Math.round(v))),
                    register);
            // The count is rounded to an integer from 1 to 64.
            case MedianCutModifier m -> addSlider(x, y, width, fieldHeight, rowHeight, busy,
                    1, 64, m.count(), "Count", true,
                    v -> updateModifier(object, index, new MedianCutModifier((int) Math.round(v))),
                    register);
            // A palette's colour list can grow and shrink, so it gets a body of its own.
            case PaletteModifier m -> buildPaletteBody(font, object, index, m, x, y, width, fieldHeight, rowHeight, gap, busy, refreshPanel, register);
        };
    }

    /**
     * Lays out one row per colour, with a hex box and a trash button, then an "Add colour" button.
     * The body takes (colours + 1) × rowHeight.
     */
    private static int buildPaletteBody(
            final Font font,
            final SceneObject object,
            final int index,
            final PaletteModifier modifier,
            final int x,
            int y,
            final int width,
            final int fieldHeight,
            final int rowHeight,
            final int gap,
            final boolean busy,
            final Runnable refreshPanel,
            final Consumer<AbstractWidget> register
    ) {
        // The row count comes from the modifier given at build time and stays fixed until the next
        // rebuild.
        final List<PaletteModifier.PaletteColour> colours = modifier.colours();
        for (int i = 0; i < colours.size(); i++) {
            final int entryIndex = i;
            final PaletteModifier.PaletteColour colour = colours.get(i);

            final int iconSize = fieldHeight;
            // The hex box fills the row minus a square icon and a gap: width 200, fieldHeight 20
            // and gap 4 give a 176-wide box with the trash at x + 180.
            final int hexWidth = width - iconSize - gap;

            final EditBox hexBox = new EditBox(font, x, y, hexWidth, fieldHeight, Component.literal("Colour"));
            // %06X zero-pads to six uppercase hex digits, so a packed value of 0xFF shows as
            // "0000FF".
            hexBox.setValue(String.format("%06X", ColorRgb.packFloat255(colour.r(), colour.g(), colour.b())));
            hexBox.setEditable(!busy);
            // The responder runs on every text change; partial text that does not parse is
            // ignored, and valid text updates the stored colour at once without a rebuild.
            hexBox.setResponder(text -> parsePaletteHexAndUpdate(object, index, entryIndex, text));
            register.accept(hexBox);

            // The square trash button sits just right of the hex box, one gap away.
            final IconButton trash = IconButton.trash(
                    x + hexWidth + gap,
                    y,
                    iconSize,
                    () -> removePaletteColour(object, index, entryIndex, refreshPanel)
            );
            trash.active = !busy;
            register.accept(trash);
            // Each colour uses exactly one rowHeight.
            y += rowHeight;
        }

        // "Add colour" follows the last colour row and takes one more rowHeight.
        final Button addEntry = Button.builder(
                        Component.literal("Add colour"),
                        b -> addPaletteColour(object, index, refreshPanel)
                )
                .bounds(x, y, width, fieldHeight)
                .build();
        addEntry.active = !busy;
        register.accept(addEntry);
        y += rowHeight;

        return y;
    }

    /**
     * Masking keeps the low 24 bits. "ff8800" gives 0xFF8800 and "-1" parses to -1 and masks to
     * 0xFFFFFF. Empty text, non-hex text and "FFFFFFFF" (beyond int range) throw
     * NumberFormatException and leave the palette unchanged.
     */
    private static void parsePaletteHexAndUpdate(final SceneObject object, final int index, final int entryIndex, final String text) {
        try {
            int colour = Integer.parseInt(text, 16) & 0xFFFFFF;
            
            // Reads the stored record, not the build-time one, and copies its colour list before
            // setting the entry, so the stored list is not changed in place.
            final PaletteModifier modifier = (PaletteModifier) object.voxelModifiers().get(index).modifier();
            final List<PaletteModifier.PaletteColour> colours = new ArrayList<>(modifier.colours());
            colours.set(entryIndex, new PaletteModifier.PaletteColour(
                    ColorRgb.red(colour),
                    ColorRgb.green(colour),
                    ColorRgb.blue(colour)
            ));
            // Goes through updateModifier, which keeps the enabled flag and skips the rebuild so
            // the box being typed in stays in place.
            updateModifier(object, index, new PaletteModifier(colours));
        } catch (final NumberFormatException ignored) {
        }
    }

    /**
     * Removing a colour changes the row count and every later entryIndex, so this path rebuilds
     * through refreshPanel and keeps the instance's enabled flag.
     */
    private static void removePaletteColour(final SceneObject object, final int index, final int entryIndex, final Runnable refreshPanel) {
        final VoxelModifierInstance instance = object.voxelModifiers().get(index);
        final PaletteModifier modifier = (PaletteModifier) instance.modifier();
        final List<PaletteModifier.PaletteColour> colours = new ArrayList<>(modifier.colours());
        colours.remove(entryIndex);
        setInstance(object, index, new VoxelModifierInstance(new PaletteModifier(colours), instance.enabled()), refreshPanel);
    }

    /**
     * New colours are appended after the existing ones, and the rebuild adds their row.
     */
    private static void addPaletteColour(final SceneObject object, final int index, final Runnable refreshPanel) {
        final VoxelModifierInstance instance = object.voxelModifiers().get(index);
        final PaletteModifier modifier = (PaletteModifier) instance.modifier();
        final List<PaletteModifier.PaletteColour> colours = new ArrayList<>(modifier.colours());
        colours.add(new PaletteModifier.PaletteColour(255.0f, 255.0f, 255.0f)); // Default white
        setInstance(object, index, new VoxelModifierInstance(new PaletteModifier(colours), instance.enabled()), refreshPanel);
    }

    /**
     * Lays out a "Stacked" toggle row, then two rows per entry (source, target and trash; then its
     * radius slider), then an "Add entry" button.
     */
    private static int buildRemapBody(
            final Font font,
            final SceneObject object,
            final int index,
            final RemapModifier modifier,
            final int x,
            int y,
            final int width,
            final int fieldHeight,
            final int rowHeight,
            final int gap,
            final boolean busy,
            final Runnable refreshPanel,
            final Consumer<AbstractWidget> register
    ) {
        // The toggle callback rebuilds the modifier from the map stored when it fires. Only the
        // stacked flag is replaced.
        final CycleButton<Boolean> stackedToggle = CycleButton.onOffBuilder(modifier.isStacked())
                .create(
                        x,
                        y,
                        width,
                        fieldHeight,
                        Component.literal("Stacked"),
                        (button, value) -> { final RemapModifier c = current(object, index); updateModifier(object, index, new RemapModifier(c.map(), value)); }
                );
        stackedToggle.active = !busy;
        register.accept(stackedToggle);
        // The stacked toggle takes one rowHeight.
        y += rowHeight;

        // As with the palette, the entry count is fixed at build time.
        final List<RemapModifier.RemapEntry> entries = modifier.map();
        for (int i = 0; i < entries.size(); i++) {
            final int entryIndex = i;
            final RemapModifier.RemapEntry entry = entries.get(i);
            
            final int iconSize = fieldHeight;
            // Two equal hex boxes share the width left after the icon and two gaps. Width 200,
            // fieldHeight 20 and gap 4 give (200 − 20 − 8) / 2 = 86, with the target at x + 90 and
            // the trash at x + 180; an odd remainder is dropped by integer division.
            final int hexWidth = (width - iconSize - 2 * gap) / 2;
            
            final EditBox sourceBox = new EditBox(font, x, y, hexWidth, fieldHeight, Component.literal("Source"));
            // Source and target are packed colour ints shown as six hex digits.
            sourceBox.setValue(String.format("%06X", entry.source()));
            sourceBox.setEditable(!busy);
            // The boolean picks which side of the entry the typed text replaces: true for source,
            // false for target.
            sourceBox.setResponder(text -> parseHexAndUpdate(object, index, entryIndex, text, true));
            register.accept(sourceBox);

            final int targetX = x + hexWidth + gap;
            final EditBox targetBox = new EditBox(font, targetX, y, hexWidth, fieldHeight, Component.literal("Target"));
            targetBox.setValue(String.format("%06X", entry.target()));
            targetBox.setEditable(!busy);
            targetBox.setResponder(text -> parseHexAndUpdate(object, index, entryIndex, text, false));
            register.accept(targetBox);

            // The trash follows the target box after one more gap.
            final int trashX = targetX + hexWidth + gap;
            final IconButton trash = IconButton.trash(
                    trashX,
                    y,
                    iconSize,
                    () -> removeRemapEntry(object, index, entryIndex, refreshPanel)
            );
            trash.active = !busy;
            register.accept(trash);
            // This ends the entry's first row; the radius slider below adds a second, so each
            // entry uses 2 × rowHeight.
            y += rowHeight;

            // The radius slider runs from 0 to 442 as a float. It keeps the source and target that
            // the entry has when the slider moves.
            y = addSlider(x, y, width, fieldHeight, rowHeight, busy,
                    0.0, 442.0, entry.radius(), "Radius", false,
                    v -> { final RemapModifier.RemapEntry e = ((RemapModifier) current(object, index)).map().get(entryIndex); updateRemapEntry(object, index, entryIndex, new RemapModifier.RemapEntry(e.source(), e.target(), (float) v)); },
                    register);
        }

        // "Add entry" sits below the last entry's radius slider.
        final Button addEntry = Button.builder(
                        Component.literal("Add entry"),
                        b -> addRemapEntry(object, index, refreshPanel)
                )
                .bounds(x, y, width, fieldHeight)
                .build();
        addEntry.active = !busy;
        register.accept(addEntry);
        y += rowHeight;

        return y;
    }

    /**
     * Creates one labelled slider at y and returns y + rowHeight. onChange receives the raw
     * double, and the callers round or cast it to the record's field type.
     */
    private static int addSlider(
            final int x,
            final int y,
            final int width,
            final int fieldHeight,
            final int rowHeight,
            final boolean busy,
            final double min,
            final double max,
            final double initial,
            final String label,
            final boolean isInt,
            final DoubleConsumer onChange,
            final Consumer<AbstractWidget> register
    ) {
        // The label is rebuilt from the value: with isInt, 44.6 shows "Hue: 45"; otherwise 1.5
        // shows "Strength: 1.50".
        final RangedValueSlider slider = new RangedValueSlider(
                x,
                y,
                width,
                fieldHeight,
                min,
                max,
                initial,
                v -> label + ": " + (isInt ? String.valueOf(Math.round(v)) : String.format("%.2f", v)),
                onChange
        );
        // Sliders are inactive while the object is busy.
        slider.active = !busy;
        register.accept(slider);
        return y + rowHeight;
    }

    /**
     * Uses the same 24-bit masking and parse-failure handling as the palette boxes. The radius and
     * the side not being edited are copied from the stored entry.
     */
    private static void parseHexAndUpdate(final SceneObject object, final int index, final int entryIndex, final String text, final boolean isSource) {
        try {
            final int colour = Integer.parseInt(text, 16) & 0xFFFFFF;
            final RemapModifier modifier = (RemapModifier) object.voxelModifiers().get(index).modifier();
            final RemapModifier.RemapEntry entry = modifier.map().get(entryIndex);
            final RemapModifier.RemapEntry updated = isSource
                    ? new RemapModifier.RemapEntry(colour, entry.target(), entry.radius())
                    : new RemapModifier.RemapEntry(entry.source(), colour, entry.radius());
            // No rebuild follows, so the box keeps focus while typing.
            updateRemapEntry(object, index, entryIndex, updated);
        } catch (final NumberFormatException ignored) {
            // Invalid hex — don't update
        }
    }

    /**
     * Copies the stored entry list, replaces one entry and rebuilds the RemapModifier with the
     * stored stacked flag. Going through updateModifier keeps the enabled flag and requests
     * regeneration.
     */
    private static void updateRemapEntry(final SceneObject object, final int index, final int entryIndex, final RemapModifier.RemapEntry newEntry) {
        final RemapModifier modifier = (RemapModifier) object.voxelModifiers().get(index).modifier();
        final List<RemapModifier.RemapEntry> entries = new ArrayList<>(modifier.map());
        entries.set(entryIndex, newEntry);
        updateModifier(object, index, new RemapModifier(entries, modifier.isStacked()));
    }

    /**
     * Removal shifts later entries down by one, so their captured entryIndex values are stale
     * until the rebuild that refreshPanel runs here.
     */
    private static void removeRemapEntry(final SceneObject object, final int index, final int entryIndex, final Runnable refreshPanel) {
        final VoxelModifierInstance instance = object.voxelModifiers().get(index);
        final RemapModifier modifier = (RemapModifier) instance.modifier();
        final List<RemapModifier.RemapEntry> entries = new ArrayList<>(modifier.map());
        entries.remove(entryIndex);
        setInstance(object, index, new VoxelModifierInstance(new RemapModifier(entries, modifier.isStacked()), instance.enabled()), refreshPanel);
    }

    /**
     * The new entry is appended with a white source, a black target and radius 32, and the panel
     * is rebuilt to show its two rows.
     */
    private static void addRemapEntry(final SceneObject object, final int index, final Runnable refreshPanel) {
        final VoxelModifierInstance instance = object.voxelModifiers().get(index);
        final RemapModifier modifier = (RemapModifier) instance.modifier();
        final List<RemapModifier.RemapEntry> entries = new ArrayList<>(modifier.map());
        entries.add(new RemapModifier.RemapEntry(
                ColorRgb.pack(255, 255, 255),
                ColorRgb.pack(0, 0, 0),
                32.0f
        ));
        setInstance(object, index, new VoxelModifierInstance(new RemapModifier(entries, modifier.isStacked()), instance.enabled()), refreshPanel);
    }

    /**
     * The modifier stored at {@code index} when a control fires, so an edit keeps the fields that
     * the row's other controls changed since the panel was built.
     */
    @SuppressWarnings("unchecked")
    private static <M extends VoxelModifier> M current(final SceneObject object, final int index) {
        // The cast is unchecked: M is inferred from the variable the caller assigns to, so a
        // stored modifier of another type fails with ClassCastException at that call site.
        return (M) object.voxelModifiers().get(index).modifier();
    }

    /**
     * Keeps the instance's enabled flag and passes no refresh, so value edits regenerate voxels
     * without rebuilding the widgets.
     */
    private static void updateModifier(final SceneObject object, final int index, final VoxelModifier newModifier) {
        final VoxelModifierInstance old = object.voxelModifiers().get(index);
        setInstance(object, index, new VoxelModifierInstance(newModifier, old.enabled()), null);
    }

    private static void setInstance(final SceneObject object, final int index, final VoxelModifierInstance newInstance, final Runnable refreshPanel) {
        // The stored list is copied and a new list is handed to setVoxelModifiers, so the
        // previously returned list is never changed in place here.
        final List<VoxelModifierInstance> modifiers = new ArrayList<>(object.voxelModifiers());
        modifiers.set(index, newInstance);
        object.setVoxelModifiers(modifiers);
        // Every stored change, including an enabled toggle, requests regeneration.
        SceneObjectPipeline.requestVoxelRegen(object);
        // A null refreshPanel skips the rebuild.
        if (refreshPanel != null) {
            refreshPanel.run();
        }
    }

    /**
     * The header reads enabled through its supplier, so flipping it needs no rebuild.
     */
    private static void toggleEnabled(final SceneObject object, final int index) {
        final VoxelModifierInstance old = object.voxelModifiers().get(index);
        setInstance(object, index, new VoxelModifierInstance(old.modifier(), !old.enabled()), null);
    }

    /**
     * A target outside 0..size−1 returns with nothing stored or regenerated. The header already
     * offers moves only within range.
     */
    private static void moveModifier(final SceneObject object, final int from, final int to, final Runnable refreshPanel) {
        final List<VoxelModifierInstance> modifiers = new ArrayList<>(object.voxelModifiers());
        if (to < 0 || to >= modifiers.size()) {
            return;
        }
        // Removing then inserting moves one entry: from [A, B, C], moving 2 to 1 removes C to
        // leave [A, B], then inserts it at 1 to give [A, C, B].
        modifiers.add(to, modifiers.remove(from));
        object.setVoxelModifiers(modifiers);
        SceneObjectPipeline.requestVoxelRegen(object);
        // A rebuild is required because the captured indices now point at different entries.
        refreshPanel.run();
    }

    /**
     * Lower-cases the enum constant name with Locale.ROOT, so a constant named ABC_DEF always
     * becomes "abc_def", whatever the default locale.
     */
    private static String modifierId(final VoxelModifierKind kind) {
        return kind.name().toLowerCase(Locale.ROOT);
    }

    /**
     * The telemetry id comes from the removed modifier's kind. Entries after the removed one shift
     * down, so the panel is rebuilt.
     */
    private static void removeModifier(final SceneObject object, final int index, final Runnable refreshPanel) {
        final List<VoxelModifierInstance> modifiers = new ArrayList<>(object.voxelModifiers());
        final VoxelModifierInstance removed = modifiers.remove(index);
        Telemetry.emit("mod_modifier_remove",
                Map.of("modifier_id", modifierId(VoxelModifierKind.of(removed.modifier()))));
        object.setVoxelModifiers(modifiers);
        SceneObjectPipeline.requestVoxelRegen(object);
        refreshPanel.run();
    }

    private static void addModifier(final SceneObject object, final VoxelModifierKind kind, final Runnable refreshPanel) {
        // The entitlement is checked again here; a denied Pro kind returns with the menu left open
        // and nothing stored.
        if (kind.isPro() && !ClientEntitlements.isPro()) {
            return;
        }
        // The add event carries both the kind's id and whether it is a Pro kind.
        Telemetry.emit("mod_modifier_add",
                Map.of("modifier_id", modifierId(kind), "pro", kind.isPro()));
        final List<VoxelModifierInstance> modifiers = new ArrayList<>(object.voxelModifiers());
        // New modifiers start enabled with the kind's default values and are appended at the
        // bottom of the stack.
        modifiers.add(new VoxelModifierInstance(kind.createDefault(), true));
        object.setVoxelModifiers(modifiers);
        // The menu is closed before the refresh, so the rebuilt panel shows it collapsed.
        object.setVoxelAddModifierMenuOpen(false);
        SceneObjectPipeline.requestVoxelRegen(object);
        refreshPanel.run();
    }
}
