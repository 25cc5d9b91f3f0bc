package pribevo.ots.core;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A counter advanced off a worker thread and progress sampled by the client tick.
 */
public final class ProgressTracker {

	private final AtomicInteger done = new AtomicInteger(0);

	private final int total;

	private volatile boolean cancelled = false;

	/**
	 * Creates a tracker for a job reporting {@code total} units of work. A non-positive total reads
	 * as fully complete so the percentage never divides by zero.
	 *
	 * @param total the number of units in the job.
	 */
	public ProgressTracker(final int total) {
		this.total = total;
	}

	/** Advances the counter by one unit. Safe to call from a worker thread. */
	public void advance() {
		// Atomic because the worker increments while the client tick reads.
		done.incrementAndGet();
	}

	/** Advances the counter by {@code amount} units. */
	public void advance(final int amount) {
		done.addAndGet(amount);
	}

	/** Returns the number of units completed. */
	public int done() {
		return done.get();
	}

	/** Returns the total number of units in the job. */
	public int total() {
		return total;
	}

	/** Returns the fraction of units completed. */
	public float progress() {
		// With total 0 this returns 1.0 rather than dividing by zero. The result can exceed 1.0 if
		// more units are advanced than the total.
		return total <= 0 ? 1.0f : (float) done.get() / total;
	}

	/** Requests cooperative cancellation. Jobs stop when they next poll. */
	public void cancel() {
		cancelled = true;
	}

	/** Returns whether cancellation has been requested. */
	public boolean isCancelled() {
		return cancelled;
	}
}
