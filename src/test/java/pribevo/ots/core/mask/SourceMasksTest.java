package pribevo.ots.core.mask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class SourceMasksTest {

    // With an identity localToClip a source point's x, y are its NDC position.
    private static SourceMask square(float half, MaskOp op) {
        return new SourceMask(MaskPolygon.of(new float[]{-half, -half, half, -half, half, half, -half, half}),
                new Matrix4f(), op, true);
    }

    @Test
    void maskStackKeepsAndDropsTheRightPoints() {
        SourceMask add = square(0.5f, MaskOp.ADD);
        SourceMask subtract = square(0.2f, MaskOp.SUBTRACT);

        // An ADD first starts from nothing; the SUBTRACT then cuts a hole into it.
        List<SourceMask> ring = List.of(add, subtract);
        // z is 7 and the point is still kept, so this mask does not clip on depth.
        assertTrue(SourceMasks.includes(ring, 0.4f, 0f, 7f));
        assertFalse(SourceMasks.includes(ring, 0f, 0f, 0f));
        assertFalse(SourceMasks.includes(ring, 0.9f, 0f, 0f));

        // A SUBTRACT first starts from everything; disabled masks are ignored.
        List<SourceMask> cut = List.of(add.withEnabled(false), subtract);
        assertTrue(SourceMasks.isActive(cut));
        // With the ADD disabled only the SUBTRACT counts, so points outside its square stay.
        assertTrue(SourceMasks.includes(cut, 0.9f, 0f, 0f));
        assertFalse(SourceMasks.includes(cut, 0f, 0f, 0f));
        assertFalse(SourceMasks.isActive(List.of(subtract.withEnabled(false))));

        // A point behind the frozen camera (w <= 0) is outside every mask.
        SourceMask behind = new SourceMask(add.polygon(), new Matrix4f().m33(-1f), MaskOp.ADD, true);
        assertFalse(SourceMasks.includes(List.of(behind), 0f, 0f, 0f));

        // Triangles are judged by their centroid: (0.3, 0) lies in the ring, (0.1, 0) in the hole.
        float[] positions = {0.2f, -0.1f, 0f, 0.5f, 0f, 0f, 0.2f, 0.1f, 0f, -0.1f, 0f, 0f};
        assertTrue(SourceMasks.includesTriangle(ring, positions, 0, 1, 2));
        assertFalse(SourceMasks.includesTriangle(ring, positions, 0, 3, 2));
    }

    @Test
    void polygonUsesEvenOddAndToleratesOddLength() {
        // A bow tie crossing itself at the origin, with a stray trailing value.
        MaskPolygon bowTie = MaskPolygon.of(new float[]{-1, -1, 1, 1, 1, -1, -1, 1, 5});
        // Nine floats give four x, y pairs; the trailing 5 is dropped.
        assertEquals(4, bowTie.vertexCount());
        // The edges cross at the origin, leaving lobes left and right of it: (0.8, 0) is in the
        // right lobe, (0, 0.8) in the empty gap above.
        assertTrue(bowTie.contains(0.8f, 0f));
        assertFalse(bowTie.contains(0f, 0.8f));
        // Triangle (0,0), (1,0), (0,2) has area 1; doubled and positive for this counter-clockwise
        // order it gives 2.
        assertEquals(2f, MaskPolygon.of(new float[]{0, 0, 1, 0, 0, 2}).doubleSignedArea(), 1e-6f);
    }
}
