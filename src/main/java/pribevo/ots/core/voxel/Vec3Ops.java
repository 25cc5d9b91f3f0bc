package pribevo.ots.core.voxel;

import org.joml.Vector3f;

/**
 * Vector helpers that always return a new vector and never touch their arguments, so calls can be nested and
 * arguments reused (JOML's own methods work in place).
 */
final class Vec3Ops {

    private Vec3Ops() {
    }

    static Vector3f add(final Vector3f a, final Vector3f b) {
        return new Vector3f(a.x + b.x, a.y + b.y, a.z + b.z);
    }

    static Vector3f sub(final Vector3f a, final Vector3f b) {
        return new Vector3f(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    static Vector3f scale(final Vector3f a, final float s) {
        return new Vector3f(a.x * s, a.y * s, a.z * s);
    }

    static Vector3f cross(final Vector3f a, final Vector3f b) {
        // Right-handed: cross(x axis, y axis) is the z axis.
        return new Vector3f(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }

    static float dot(final Vector3f a, final Vector3f b) {
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }

    static int roundToInt(final float f) {
        // Math.round sends halves toward positive infinity, so 2.5 gives 3 and -2.5 gives -2.
        return Math.round(f);
    }
}
