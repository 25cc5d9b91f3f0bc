package pribevo.ots.client.ui.panels;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

import pribevo.ots.client.scene.ObjectSpawner;
import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.client.scene.SceneObjectPipeline;
import pribevo.ots.client.ui.IconButton;
import pribevo.ots.client.ui.NumberSpinBox;
import pribevo.ots.core.mesh.MeshBounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Builds the transform rows of the object editor: world position, rotation, and scale. Each row places
 * inline per-axis numeric boxes beside its label for typing exact values.
 */
public final class ImportSettingsPanel {
    /** X axis red. */
    private static final int AXIS_X_COLOR = 0xFFFF5555;
    /** Y axis green. */
    private static final int AXIS_Y_COLOR = 0xFF55FF55;
    /** Z axis blue. */
    private static final int AXIS_Z_COLOR = 0xFF5555FF;

    private ImportSettingsPanel() {}

    /**
     * Builds all three transform rows at {@code (x, y)} and returns the y the next row starts at.
     * Widgets are added through {@code register} — nothing is rendered here, the caller owns the draw pass.
     */
    public static int build(Font font, SceneObject object, int x, int y, int width, int fieldHeight,
            int rowHeight, int gap, Runnable refreshPanel, Consumer<AbstractWidget> register) {
        boolean busy = object.isBusy();

        y = addPositionRow(font, object, x, y, width, fieldHeight, rowHeight, gap, busy, refreshPanel, register);
        y = addRotationRow(font, object, x, y, width, fieldHeight, rowHeight, gap, busy, refreshPanel, register);
        y = addScaleRow(font, object, x, y, width, fieldHeight, rowHeight, gap, busy, refreshPanel, register);

        return y;
    }

    /**
     * "Position" row: three numeric boxes beside the label, with the player-position and reset buttons at
     * the right edge.
     */
    private static int addPositionRow(Font font, SceneObject object, int x, int y, int width, int fieldHeight,
            int rowHeight, int gap, boolean busy, Runnable refreshPanel, Consumer<AbstractWidget> register) {
        SettingItem.Columns columns = SettingItem.columns(x, width);

        register.accept(label(font, "Position", x, y, columns.leftWidth(), fieldHeight));

        int iconSize = fieldHeight;
        int rightEdge = columns.rightX() + columns.rightWidth();
        // Three boxes share the right column after two icon slots and four gaps; e.g. right width
        // 200, icon 20, gap 4 leaves 144, so each box is 48 wide.
        int boxWidth = (columns.rightWidth() - 2 * iconSize - 4 * gap) / 3;

        int bx = columns.rightX();
        addNumberBox(font, bx, y, boxWidth, fieldHeight, object.position().x, busy, AXIS_X_COLOR,
            v -> setPositionComponent(object, 0, v), register);
        bx += boxWidth + gap;
        addNumberBox(font, bx, y, boxWidth, fieldHeight, object.position().y, busy, AXIS_Y_COLOR,
            v -> setPositionComponent(object, 1, v), register);
        bx += boxWidth + gap;
        addNumberBox(font, bx, y, boxWidth, fieldHeight, object.position().z, busy, AXIS_Z_COLOR,
            v -> setPositionComponent(object, 2, v), register);

        // The player button sits one icon and one gap left of the reset button at the right edge.
        IconButton playerButton = IconButton.player(rightEdge - 2 * iconSize - gap, y, iconSize,
            () -> movePositionToPlayer(object, refreshPanel));
        playerButton.active = !busy;
        register.accept(playerButton);

        IconButton resetButton = IconButton.reset(rightEdge - iconSize, y, iconSize, () -> {
            // Position reset copies the initial position in place and, unlike the rotation and
            // scale resets, requests no mesh regen.
            object.position().set(object.initialPosition());
            refreshPanel.run();
        });
        resetButton.active = !busy;
        register.accept(resetButton);

        return y + rowHeight;
    }

    /**
     * "Rotation" row: three numeric boxes (degrees) beside the label, with reset at the right edge. As with
     * {@link #setRotationAxis}, only the respective Euler component is overwritten so the other two axes
     * hold steady. Reset snaps straight back to identity.
     */
    private static int addRotationRow(Font font, SceneObject object, int x, int y, int width, int fieldHeight,
            int rowHeight, int gap, boolean busy, Runnable refreshPanel, Consumer<AbstractWidget> register) {
        SettingItem.Columns columns = SettingItem.columns(x, width);

        register.accept(label(font, "Rotation", x, y, columns.leftWidth(), fieldHeight));

        // Displayed angles are decomposed from the current rotation, so typed values may come back
        // as an equivalent but different triple after a rebuild.
        Vector3f euler = object.rotation().getEulerAnglesXYZ(new Vector3f());

        int iconSize = fieldHeight;
        int rightEdge = columns.rightX() + columns.rightWidth();
        int boxWidth = (columns.rightWidth() - 2 * iconSize - 4 * gap) / 3;

        int bx = columns.rightX();
        addNumberBox(font, bx, y, boxWidth, fieldHeight, Math.toDegrees(euler.x), busy, AXIS_X_COLOR,
            v -> setRotationAxis(object, 0, v), register);
        bx += boxWidth + gap;
        addNumberBox(font, bx, y, boxWidth, fieldHeight, Math.toDegrees(euler.y), busy, AXIS_Y_COLOR,
            v -> setRotationAxis(object, 1, v), register);
        bx += boxWidth + gap;
        addNumberBox(font, bx, y, boxWidth, fieldHeight, Math.toDegrees(euler.z), busy, AXIS_Z_COLOR,
            v -> setRotationAxis(object, 2, v), register);

        IconButton resetButton = IconButton.reset(rightEdge - iconSize, y, iconSize, () -> {
            object.rotation().identity();
            SceneObjectPipeline.requestMeshRegen(object);
            refreshPanel.run();
        });
        resetButton.active = !busy;
        register.accept(resetButton);

        return y + rowHeight;
    }

    /**
     * "Scale" row: three numeric boxes showing each axis as its resulting world-space dimension in blocks,
     * rather than a raw multiplier. These map back to a single scale axis (see {@link #setDimension}) while
     * unlinked, or to all axes together while linked. The boxes are omitted when the object has no source
     * bounds.
     */
    private static int addScaleRow(Font font, SceneObject object, int x, int y, int width, int fieldHeight,
            int rowHeight, int gap, boolean busy, Runnable refreshPanel, Consumer<AbstractWidget> register) {
        SettingItem.Columns columns = SettingItem.columns(x, width);

        register.accept(label(font, "Scale", x, y, columns.leftWidth(), fieldHeight));

        int iconSize = fieldHeight;
        int rightEdge = columns.rightX() + columns.rightWidth();
        // Link and reset are placed at fixed offsets so they line up whether or not the boxes are
        // shown.
        int linkX = rightEdge - 2 * iconSize - gap;
        int resetX = rightEdge - iconSize;

        MeshBounds bounds = object.sourceBounds();
        // Without source bounds no dimension can be derived, so only the link and reset buttons
        // are added.
        if (bounds != null) {
            Vector3f scale = object.scale();
            // A box shows the world size along an axis: bounds extent times scale, e.g. extent 2
            // at scale 5 shows 10.00.
            double dimX = (bounds.max().x - bounds.min().x) * scale.x;
            double dimY = (bounds.max().y - bounds.min().y) * scale.y;
            double dimZ = (bounds.max().z - bounds.min().z) * scale.z;
            int boxWidth = (columns.rightWidth() - 2 * iconSize - 4 * gap) / 3;

            int bx = columns.rightX();
            addNumberBox(font, bx, y, boxWidth, fieldHeight, dimX, busy, AXIS_X_COLOR,
                v -> setDimension(object, bounds, 0, v), register);
            bx += boxWidth + gap;
            addNumberBox(font, bx, y, boxWidth, fieldHeight, dimY, busy, AXIS_Y_COLOR,
                v -> setDimension(object, bounds, 1, v), register);
            bx += boxWidth + gap;
            addNumberBox(font, bx, y, boxWidth, fieldHeight, dimZ, busy, AXIS_Z_COLOR,
                v -> setDimension(object, bounds, 2, v), register);
        }

        boolean linked = object.scaleLinked();
        IconButton linkButton = IconButton.link(linkX, y, iconSize, linked, () -> {
            // The captured linked flag is inverted; the panel rebuild then recreates the button
            // with the new state.
            object.setScaleLinked(!linked);
            refreshPanel.run();
        });
        linkButton.active = !busy;
        register.accept(linkButton);

        IconButton resetButton = IconButton.reset(resetX, y, iconSize, () -> {
            // Reset replaces any per-axis scale with one uniform value from the spawner's auto
            // scale.
            object.setUniformScale(ObjectSpawner.autoScale(object));
            SceneObjectPipeline.requestMeshRegen(object);
            refreshPanel.run();
        });
        resetButton.active = !busy;
        register.accept(resetButton);

        return y + rowHeight;
    }

    /**
     * Overwrites only one axis of {@link SceneObject#position()}, leaving the other two untouched. For a
     * voxelised object the coordinate is rounded to the nearest whole block first.
     */
    private static void setPositionComponent(SceneObject object, int axis, double value) {
        // For a voxelised object the position rounds to whole blocks, e.g. 3.6 becomes 4.0;
        // otherwise it is kept exactly.
        double snapped = object.voxels() != null ? Math.round(value) : value;
        switch (axis) {
            case 0 -> object.position().x = snapped;
            case 1 -> object.position().y = snapped;
            case 2 -> object.position().z = snapped;
            // Only indices 0 to 2 are valid; anything else throws.
            default -> throw new IllegalArgumentException("Not an axis index: " + axis);
        }
    }

    /** Snaps all three position axes to the local player's position, as an alternative to typing them. */
    private static void movePositionToPlayer(SceneObject object, Runnable refreshPanel) {
        // This assumes a local player exists, as it will while this client screen is open.
        Vec3 playerPos = Minecraft.getInstance().player.position();
        setPositionComponent(object, 0, playerPos.x);
        setPositionComponent(object, 1, playerPos.y);
        setPositionComponent(object, 2, playerPos.z);
        refreshPanel.run();
    }

    /**
     * Overwrites only one axis (0=X, 1=Y, 2=Z, given in degrees) of {@link SceneObject#rotation()},
     * leaving the other two Euler angles untouched — by composing the rebuilt rotation from this
     * axis's new angle and the existing angles of the other two.
     */
    private static void setRotationAxis(SceneObject object, int axis, double degrees) {
        // Angles are read and rebuilt in XYZ order; a different decomposition order would not give
        // back the same two untouched axes.
        Vector3f euler = object.rotation().getEulerAnglesXYZ(new Vector3f());
        float radians = (float) Math.toRadians(degrees);
        float rx = axis == 0 ? radians : euler.x;
        float ry = axis == 1 ? radians : euler.y;
        float rz = axis == 2 ? radians : euler.z;
        // The rotation is rebuilt in place from all three angles rather than rotated
        // incrementally, so repeated edits don't accumulate.
        object.rotation().rotationXYZ(rx, ry, rz);
        SceneObjectPipeline.requestMeshRegen(object);
    }

    /**
     * Works out the scale factor for {@code axis} from the dimension (in blocks) a user typed, relative to
     * the mesh bounds and the current scale, and applies it to every {@link SceneObject#scale()} axis while
     * {@link SceneObject#scaleLinked() linked} — preserving the object's aspect ratio — or to the single
     * component otherwise. Non-positive sizes are ignored.
     */
    private static void setDimension(SceneObject object, MeshBounds bounds, int axis, double newDim) {
        float localSize = switch (axis) {
            case 0 -> bounds.max().x - bounds.min().x;
            case 1 -> bounds.max().y - bounds.min().y;
            case 2 -> bounds.max().z - bounds.min().z;
            default -> throw new IllegalArgumentException("Not an axis index: " + axis);
        };
        // A flat axis or a non-positive size is ignored, which also avoids dividing by zero.
        if (localSize <= 0f || newDim <= 0.0) return;

        Vector3f scale = object.scale();
        float currentComponent = switch (axis) {
            case 0 -> scale.x;
            case 1 -> scale.y;
            case 2 -> scale.z;
            default -> throw new IllegalArgumentException("Not an axis index: " + axis);
        };
        // The factor scales the current size to the typed one; e.g. extent 2 at scale 5 (size 10),
        // typing 15 gives 1.5.
        float factor = (float) (newDim / (localSize * currentComponent));
        if (object.scaleLinked()) {
            // While linked every axis grows by the same factor, keeping the proportions.
            scale.mul(factor);
        } else {
            switch (axis) {
                case 0 -> scale.x *= factor;
                case 1 -> scale.y *= factor;
                case 2 -> scale.z *= factor;
                // Unreachable, since the first switch already rejects bad axes.
                default -> { }
            }
        }

        SceneObjectPipeline.requestMeshRegen(object);
    }

    /** A row label. */
    private static StringWidget label(Font font, String text, int x, int y, int width, int fieldHeight) {
        return new StringWidget(x, y, width, fieldHeight, Component.literal(text), font);
    }

    /**
     * One compact numeric box. {@code textColor} tints the text to show which axis it controls. Values are
     * applied as the user types; text that does not parse as a number is silently ignored.
     */
    private static void addNumberBox(Font font, int x, int y, int width, int height, double initialValue,
            boolean disabled, int textColor, DoubleConsumer onChange, Consumer<AbstractWidget> register) {
        NumberSpinBox box = new NumberSpinBox(font, x, y, width, height);
        // The initial text has two decimals, so a value is shown rounded even though edits are
        // applied exactly.
        box.setValue(String.format(Locale.ROOT, "%.2f", initialValue));
        box.setEditable(!disabled);
        box.setTextColor(textColor);
        box.setResponder(text -> {
            // Each parsed keystroke applies at once; partial text such as "-" or "" is ignored,
            // leaving the last value in place.
            try { onChange.accept(Double.parseDouble(text)); } catch (NumberFormatException ignored) { }
        });
        register.accept(box);
    }
}
