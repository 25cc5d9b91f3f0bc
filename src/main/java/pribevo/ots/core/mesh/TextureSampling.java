package pribevo.ots.core.mesh;

/** Texture filter. */
public enum TextureSampling {
    /** The texel under the sample point. */
    NEAREST,
    /** Bilinear blend of the four nearest texel centres. */
    LINEAR
}
