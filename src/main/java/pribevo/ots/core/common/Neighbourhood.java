package pribevo.ots.core.common;

/**
 * The shared <b>neighbourhood / relay topology</b>: the 26 neighbour bits of a cell and the relays that point to each
 * neighbour together with the bit that neighbour uses to refer back. Pure Java, no Minecraft dependencies.
 */
public final class Neighbourhood {

    private Neighbourhood() {
    }

    /** Which neighbour bits a mesh keeps: none, the six cardinal ones, or all of them. */
    public enum Calculations {
        NONE,
        CARDINAL,
        FULL
    }

    /**
     * Neighbour bits in a per-cell occupancy {@code long} (P = +, Z = 0, N = -, per x/y/z axis). The first six are the
     * cardinal neighbours.
     */
    public enum Bit {
        /**
         * Declaration order fixes each bit index and must match the order of RELAYS; the first six
         * must stay the cardinal ones.
         */
        PZZ, NZZ, ZPZ, ZNZ, ZZP, ZZN, PPN, ZPN, NPN, PZN, NZN, PNN, ZNN, NNN, PPZ, NPZ, PNZ, NNZ, PPP, ZPP, NPP, PZP, NZP, PNP, ZNP, NNP;

        /** This bit's index within the occupancy {@code long}. */
        public int bit() {
            // Renaming or reordering constants changes stored occupancy bits.
            return ordinal();
        }
    }

    /** Number of valid neighbour bits. */
    public static final int BIT_COUNT = Bit.values().length;

    /** Mask of the {@link #BIT_COUNT} valid neighbour bits. */
    public static final long NEIGHBOUR_MASK = (1L << BIT_COUNT) - 1L;

    /** The six cardinal (axial) neighbour bits. */
    public static final long CARDINAL_MASK = (1L << Bit.PZZ.bit()) | (1L << Bit.NZZ.bit()) | (1L << Bit.ZPZ.bit())
            | (1L << Bit.ZNZ.bit()) | (1L << Bit.ZZP.bit()) | (1L << Bit.ZZN.bit());

    /**
     * One relay: {@code dx/dy/dz} is the offset to the neighbour; {@code inverseBit} is the bit that neighbour uses for
     * the opposite direction.
     */
    public record Relay(int dx, int dy, int dz, Bit inverseBit) {
    }

    /**
     * All 26 relays; the first six are the cardinal ones.
     */
    public static final Relay[] RELAYS = {
        new Relay(1, 0, 0, Bit.NZZ),
        new Relay(-1, 0, 0, Bit.PZZ),
        new Relay(0, 1, 0, Bit.ZNZ),
        new Relay(0, -1, 0, Bit.ZPZ),
        new Relay(0, 0, 1, Bit.ZZN),
        new Relay(0, 0, -1, Bit.ZZP),
        new Relay(1, 1, -1, Bit.NNP),
        new Relay(0, 1, -1, Bit.ZNP),
        new Relay(-1, 1, -1, Bit.PNP),
        new Relay(1, 0, -1, Bit.NZP),
        new Relay(-1, 0, -1, Bit.PZP),
        new Relay(1, -1, -1, Bit.NPP),
        new Relay(0, -1, -1, Bit.ZPP),
        new Relay(-1, -1, -1, Bit.PPP),
        new Relay(1, 1, 0, Bit.NNZ),
        new Relay(-1, 1, 0, Bit.PNZ),
        new Relay(1, -1, 0, Bit.NPZ),
        new Relay(-1, -1, 0, Bit.PPZ),
        new Relay(1, 1, 1, Bit.NNN),
        new Relay(0, 1, 1, Bit.ZNN),
        new Relay(-1, 1, 1, Bit.PNN),
        new Relay(1, 0, 1, Bit.NZN),
        new Relay(-1, 0, 1, Bit.PZN),
        new Relay(1, -1, 1, Bit.NPN),
        new Relay(0, -1, 1, Bit.ZPN),
        new Relay(-1, -1, 1, Bit.PPN),
    };

    /** Relay count for a {@link Calculations} tier. */
    public static int relayCountFor(Calculations c) {
        // CARDINAL uses the first six relays, relying on the cardinal-first ordering of RELAYS.
        return switch (c) {
            case NONE -> 0;
            case CARDINAL -> 6;
            case FULL -> RELAYS.length;
        };
    }

}
