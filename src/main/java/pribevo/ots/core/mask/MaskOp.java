package pribevo.ots.core.mask;

/** What a mask does to the selection built by the masks before it. */
public enum MaskOp {
    /** Adds what lies inside the mask. */
    ADD,
    /** Removes what lies inside the mask. */
    SUBTRACT
}
