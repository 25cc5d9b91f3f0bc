package pribevo.ots.client.telemetry;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import pribevo.ots.Ots;
import pribevo.ots.client.api.ApiPollExecutor;
import pribevo.ots.client.api.OtsApiClient;
import pribevo.ots.client.config.OtsClientConfig;
import pribevo.ots.client.platform.ClientPlatform;
import pribevo.ots.platform.Platform;

import net.minecraft.SharedConstants;

/// In-memory buffer of pending [TelemetryEvent]s, flushed in batches to the backend every
/// [#FLUSH_INTERVAL_SECONDS] seconds and once more at client shutdown. Disabled entirely when
/// the config's `telemetryEnabledOrDefault()` is false at startup; sending nothing.
///
/// Network calls run on [ApiPollExecutor]. [#emit] is cheap and does not touch the network; it just
/// appends to a `ConcurrentLinkedQueue`, so it is safe to call from any thread, including Minecraft
/// callbacks.
public final class Telemetry {
    /// How often the background task flushes the buffer.
    private static final int FLUSH_INTERVAL_SECONDS = 30;
    /// Queue size that triggers an immediate flush rather than waiting for the timer.
    private static final int FLUSH_THRESHOLD = 20;
    /// Hard cap on the in-memory queue; the oldest events are dropped first.
    private static final int MAX_QUEUE = 200;
    /// Maximum events sent in a single telemetry post.
    private static final int MAX_BATCH = 50;
    /// How long the client-stopping hook waits for the final flush before giving up.
    private static final long SHUTDOWN_FLUSH_TIMEOUT_MS = 3000L;

    private static final Gson GSON = new Gson();
    private static final ConcurrentLinkedQueue<TelemetryEvent> QUEUE = new ConcurrentLinkedQueue<>();
    /**
     * Kept apart from the queue because ConcurrentLinkedQueue.size() walks the whole queue; it is
     * only approximately in sync while other threads add or poll.
     */
    private static final AtomicInteger QUEUE_SIZE = new AtomicInteger();
    /// Guards against overlapping flushes if events arrive faster than a network call completes.
    private static final AtomicBoolean FLUSH_IN_FLIGHT = new AtomicBoolean();

    private static volatile boolean enabled;
    /**
     * Stays empty while telemetry is disabled, and is replaced exactly once by init().
     */
    private static Map<String, Object> commonProperties = Map.of();
    private static long launchMillis;

    private Telemetry() {
    }

    /// Reads the opt-out flag, and if enabled wires up the flush schedule, the client-stopping hook,
    /// and the automatic `mod_session_start` event that carries the first-run flag.
    public static void init() {
        // Read only here, so turning telemetry off in the config takes effect on the next launch.
        enabled = OtsClientConfig.get().telemetryEnabledOrDefault();
        if (!enabled) {
            Ots.LOGGER.info("Telemetry disabled via config.");
            return;
        }

        launchMillis = System.currentTimeMillis();
        commonProperties = Map.of(
                "mod_version", modVersion(),
                "minecraft_version", SharedConstants.getCurrentVersion().name(),
                "os", System.getProperty("os.name", "unknown"),
                "session_id", UUID.randomUUID().toString()
        );

        // The first timed flush runs 30 s after init, then 30 s after each run finishes.
        ApiPollExecutor.get().scheduleWithFixedDelay(
                Telemetry::flushOnce,
                FLUSH_INTERVAL_SECONDS,
                FLUSH_INTERVAL_SECONDS,
                TimeUnit.SECONDS
        );

        ClientPlatform.get().onClientStopping(client -> onClientStopping());
        // Emitted last, after enabled is set and common properties exist, so this event carries
        // the session context.
        emit("mod_session_start", Map.of("first_run", TelemetryAnonymousId.wasCreatedThisSession()));
    }

    /// Queues a zero-property `event`. No-op if telemetry is disabled.
    public static void emit(String event) {
        emit(event, Map.of());
    }

    /// Queues `event` with `properties` (merged over the per-session common context). If the queue
    /// has reached [#FLUSH_THRESHOLD], schedules a flush immediately; if it's past [#MAX_QUEUE],
    /// drops the oldest events first. No-op if telemetry is disabled.
    public static void emit(String event, Map<String, Object> properties) {
        if (!enabled) {
            return;
        }
        try {
            // Event properties are written over the common ones, so a key like "os" passed in
            // replaces the session value.
            Map<String, Object> merged = new HashMap<>(commonProperties);
            merged.putAll(properties);
            QUEUE.add(new TelemetryEvent(event, System.currentTimeMillis(), merged));

            int size = QUEUE_SIZE.incrementAndGet();
            // Drops from the head, so the oldest events go first; the poll() != null check stops
            // the loop if another thread drained the queue in the meantime.
            while (size > MAX_QUEUE && QUEUE.poll() != null) {
                size = QUEUE_SIZE.decrementAndGet();
            }

            // Once the threshold is reached, every emit asks for a flush; FLUSH_IN_FLIGHT turns
            // the extra requests into no-ops.
            if (size >= FLUSH_THRESHOLD) {
                flushAsync();
            }
        } catch (Throwable e) {
            Ots.LOGGER.debug("Telemetry emit failed.", e);
        }
    }

    /// Schedules a flush on [ApiPollExecutor]. Does not block the caller.
    public static void flushAsync() {
        if (!enabled) {
            return;
        }
        try {
            ApiPollExecutor.get().submit(Telemetry::flushOnce);
        } catch (Throwable e) {
            Ots.LOGGER.debug("Telemetry flush scheduling failed.", e);
        }
    }

    private static void flushOnce() {
        // If a flush is already running, this call returns; its events go out with that flush or
        // the next one.
        if (!FLUSH_IN_FLIGHT.compareAndSet(false, true)) {
            return;
        }
        try {
            // Keeps posting batches of up to MAX_BATCH until the queue is empty, so 120 events go
            // out as 50, 50 and 20.
            while (!QUEUE.isEmpty()) {
                JsonObject payload = drainBatch();
                if (payload == null) {
                    // Another thread emptied the queue between the isEmpty check and the drain.
                    return;
                }
                OtsApiClient.postTelemetry(payload);
            }
        } catch (Throwable e) {
            // Last-resort guard for this background task; a failed flush drops the batch.
            Ots.LOGGER.debug("Telemetry flush failed, dropping batch.", e);
        } finally {
            // Always cleared, so one failed post does not block every later flush.
            FLUSH_IN_FLIGHT.set(false);
        }
    }

    private static JsonObject drainBatch() {
        JsonArray events = new JsonArray();
        for (int i = 0; i < MAX_BATCH; i++) {
            TelemetryEvent event = QUEUE.poll();
            if (event == null) {
                break;
            }
            // Decremented once per event actually polled, which keeps the counter matching the
            // queue.
            QUEUE_SIZE.decrementAndGet();
            JsonObject entry = new JsonObject();
            entry.addProperty("event", event.event());
            entry.addProperty("timestampMs", event.timestampMs());
            entry.add("properties", GSON.toJsonTree(event.properties()));
            events.add(entry);
        }
        if (events.isEmpty()) {
            return null;
        }

        JsonObject payload = new JsonObject();
        // The id is first loaded or created here when the first batch is built, unless init()
        // already loaded it.
        payload.addProperty("anonymousId", TelemetryAnonymousId.get());
        payload.add("events", events);
        return payload;
    }

    private static void onClientStopping() {
        // Queued before the flush is submitted, so the end event goes out in the final flush.
        emit("mod_session_end", Map.of("duration_ms", System.currentTimeMillis() - launchMillis));
        try {
            // Waits at most 3 s; a timeout or a flush that was already running is only logged, and
            // shutdown carries on.
            ApiPollExecutor.get().submit(Telemetry::flushOnce).get(SHUTDOWN_FLUSH_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Ots.LOGGER.debug("Telemetry shutdown flush did not complete.", e);
        }
    }

    private static String modVersion() {
        return Platform.get().modVersion();
    }
}
