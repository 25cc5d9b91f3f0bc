package pribevo.ots.client.worker;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import pribevo.ots.Ots;
import pribevo.ots.client.platform.ClientPlatform;
import pribevo.ots.client.scene.ActiveJob;
import pribevo.ots.client.scene.OtsClientState;
import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.client.telemetry.Telemetry;
import pribevo.ots.client.telemetry.TelemetrySanitizer;
import pribevo.ots.core.ProgressTracker;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Runs registered jobs off the render thread.
 *
 * <p>When submitted via {@link #submit(SceneObject, String, int, Job, ResultHandler) submit}, the job
 * is tagged as active on the object and, at the end of each client tick, the object's progress is
 * displayed in the action bar. On completion the result handler is invoked on the client thread and
 * the object is no longer busy. Jobs can also be submitted via
 * {@link #submitStandalone(String, StandaloneJob, Consumer) submitStandalone}, which are not tied to
 * an object and report no progress.
 *
 * <p>At most {@value #THREAD_COUNT} threads do background work.
 */
public final class OtsWorkers {

	/**
	 * Two workers bound how many jobs run at once; further submissions queue inside the fixed pool
	 * until a thread frees up.
	 */
	private static final int THREAD_COUNT = 2;
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(THREAD_COUNT, new WorkerThreadFactory());

	private OtsWorkers() {}

	/**
	 * Registers the end-of-tick handler that displays job progress in the action bar.
	 */
	public static void init() {
		ClientPlatform.get().onClientTickEnd(OtsWorkers::onEndClientTick);
	}

	/**
	 * Submits a job that is not tied to any scene object.
	 *
	 * @param verb Human-readable verb used in logging and failure messages (e.g. {@code "Rename"}).
	 * @param job The work to run off-thread to produce a result.
	 * @param onSuccess Receives the result on the client thread on success.
	 * @param <T> The result type of the job.
	 */
	public static <T> void submitStandalone(final String verb, final StandaloneJob<T> job, final Consumer<T> onSuccess) {
		// The lambda returns nothing, so any failure is handled in the catch below rather than
		// being held in the discarded Future.
		EXECUTOR.submit(() -> {
			try {
				final T result = job.run();
				// The result is handed back through the client executor so the consumer runs on
				// the client thread, not on the worker.
				Minecraft.getInstance().execute(() -> onSuccess.accept(result));
			} catch (final Throwable e) {
				Ots.LOGGER.error("'{}' failed", verb, e);
				emitJobError(verb, e);
				// The chat message is built on the client thread because it reaches the player
				// object, which belongs to that thread.
				Minecraft.getInstance().execute(() -> sendErrorChat(verb + " failed: " + e.getMessage()));
			}
		});
	}

	/**
	 * Submits a long-running operation for the object.
	 *
	 * @param object The object to occupy. Rejected (with a warning) if it is already busy.
	 * @param verb Human-readable verb used in log and failure messages.
	 * @param progressTotal The work units being reported, to drive from zero to the percent shown during the job.
	 * @param job The work to run off-thread to produce a result.
	 * @param onSuccess Receives the result on the client thread on success.
	 * @param <T> The result type of the job.
	 */
	public static <T> void submit(final SceneObject object, final String verb, final int progressTotal, final Job<T> job, final ResultHandler<T> onSuccess) {
		// Only one job may occupy an object at a time; a second request is logged and dropped, not
		// queued.
		if (object.isBusy()) {
			Ots.LOGGER.warn("Ignored '{}' for '{}': a job is already running on it.", verb, object.name());
			return;
		}

		final ProgressTracker tracker = new ProgressTracker(progressTotal);

		// The job is marked active before it is queued, so a second submit in the same tick
		// already sees the object as busy.
		object.setActiveJob(new ActiveJob(verb, tracker));

		EXECUTOR.submit(() -> {
			try {
				final T result = job.run(tracker);

				Minecraft.getInstance().execute(() -> {
					// The busy flag is cleared on the client thread right before the handler, so
					// the handler may submit a new job on the same object.
					object.setActiveJob(null);
					onSuccess.accept(object, result);
				});

			} catch (final Throwable e) {
				Ots.LOGGER.error("'{}' failed for '{}'", verb, object.name(), e);
				emitJobError(verb, e);
				Minecraft.getInstance().execute(() -> {
					// The failure path clears the active job too; otherwise the object would stay
					// busy for good.
					object.setActiveJob(null);
					sendErrorChat(verb + " failed for '" + object.name() + "': " + e.getMessage());
				});
			}
		});
	}

	/**
	 * Displays the completion percent of the first active job in the action bar.
	 *
	 * @param client the Minecraft client providing access to the GUI.
	 */
	private static void onEndClientTick(final Minecraft client) {
		// Only the first busy object in iteration order is shown, because the action bar holds one
		// message.
		for (final SceneObject object : OtsClientState.objects()) {
			final ActiveJob job = object.activeJob();
			if (job == null) {
				continue;
			}
			
			// A tracker with total 30 and 15 units done reads 0.5, which rounds to 50%.
			final int percent = Math.round(job.tracker().progress() * 100.0f);
			client.gui.hud.setOverlayMessage(Component.literal(job.verb() + " '" + object.name() + "'... " + percent + "%"), false);
			return;
		}
	}

	@FunctionalInterface
	public interface Job<T> {

	    T run(ProgressTracker progress) throws Exception;
	    
	}

	@FunctionalInterface
	public interface StandaloneJob<T> {

	    T run() throws Exception;
	    
	}

	@FunctionalInterface
	public interface ResultHandler<T> {
	    void accept(SceneObject object, T result);
	}

	/**
	 * Thread factory that names worker threads OtsWorker-&lt;n&gt; and runs them as daemons at minimum priority.
	 */
	private static final class WorkerThreadFactory implements ThreadFactory {
		private final AtomicInteger count = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			final Thread thread = new Thread(r, "OtsWorker-" + count.getAndIncrement());
			// Daemon threads do not keep the JVM alive on exit, even with jobs still queued.
			thread.setDaemon(true);
			thread.setPriority(Thread.MIN_PRIORITY);
			return thread;
		}
	}

	private static void emitJobError(final String verb, final Throwable e) {
		// The verb and message pass through the sanitizer before being sent, so raw file paths in
		// exception messages are not emitted.
		Telemetry.emit("mod_job_error", Map.of(
			"job", TelemetrySanitizer.jobKind(verb),
			"exception_class", e.getClass().getSimpleName(),
			"message", TelemetrySanitizer.stripPaths(e.getMessage())
		));
	}

	private static void sendErrorChat(final String message) {
		final Minecraft client = Minecraft.getInstance();
		if (client.player != null) {
			client.player.sendSystemMessage(Component.literal("§c" + message + "§r"));
		}
	}
	
}
