package pribevo.ots.client.ui.generating;

/**
 * The indicator's animation clock: plain nanotime seconds since this class
 * loaded, so every animation across the module is phased from one shared
 * clock with no per-render bookkeeping.
 */
public final class IndicatorClock {
    /**
     * Set once when the class loads, so all indicators share one phase.
     */
    private static final long START_NANOS = System.nanoTime();

    private IndicatorClock() {
    }

    public static float seconds() {
        // Float precision coarsens over long sessions, making motion step more.
        return (float) ((System.nanoTime() - START_NANOS) / 1_000_000_000.0);
    }
}
