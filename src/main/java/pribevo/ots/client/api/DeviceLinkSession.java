package pribevo.ots.client.api;

import java.util.Optional;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import pribevo.ots.Ots;
import pribevo.ots.client.telemetry.Telemetry;
import pribevo.ots.client.ui.ObjectManagerScreenController;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Util;

/**
 * The in-progress (at most one) device-link login. Methods run on the client thread, except
 * `beginStart`/`pollOnce`, which run on the API thread.
 */
public final class DeviceLinkSession {

    /** The single in-flight session, or empty once it completes, expires, or is cancelled. */
    private static volatile DeviceLinkSession active;

    /** The code shown to the user and checked against the approval page. */
    private final String userCode;
    /** The secret sent on each poll. */
    private final String deviceSecret;
    /**
     * Used as both the first delay and the period between polls.
     */
    private final int pollIntervalSeconds;

    /**
     * Lifecycle of the current login flow. Once it leaves `WAITING`, the session is over.
     */
    public enum State {
        /** Polling for approval. The only state that keeps the session alive. */
        WAITING,
        /** The link window elapsed before the account was linked. */
        EXPIRED,
        /** The player cancelled the login. */
        CANCELLED,
        /** The API call that starts the link failed. */
        ERROR
    }

    /** Where the flow currently stands. Drives the UI, so it can differentiate failures from a cancel. */
    private volatile State state = State.WAITING;


    /** The repeating task that polls until the link is approved, expires, or is cancelled. */
    private volatile ScheduledFuture<?> pollTask;

    private DeviceLinkSession(String userCode, String deviceSecret, int pollIntervalSeconds) {
        this.userCode = userCode;
        this.deviceSecret = deviceSecret;
        this.pollIntervalSeconds = pollIntervalSeconds;
    }

    public static Optional<DeviceLinkSession> active() {
        // `active` is read once into a local, so concurrent clearing cannot cause a null
        // dereference.
        return Optional.ofNullable(active);
    }

    /** The code shown to the user. Shown and checked against the approval page. */
    public String userCode() {
        return userCode;
    }

    public State state() {
        return state;
    }

    /** Starts a new login, which opens the user's browser to the approval page. */
    public static void start() {
        // An in-flight session is kept as is.
        if (active != null) {
            // Only one session is started at a time. Two `start` calls before `beginStart` sets
            // `active` can still both submit.
            return;
        }

        // The network call runs on the API thread, never on the client thread.
        ApiPollExecutor.get().submit(DeviceLinkSession::beginStart);
    }

    /** Cancels any in-progress login and clears the pending session. */
    public static void cancel() {
        DeviceLinkSession session = active;
        if (session == null) {
            return;
        }
        // `active` is cleared first, so an already-running `pollOnce` sees `active != this` and
        // stops.
        active = null;
        if (session.pollTask != null) {
            // `pollTask` may still be null if `beginStart` has not scheduled it yet.
            session.pollTask.cancel(false);
        }
        ObjectManagerScreenController.refreshAiPanelIfShowing();
    }

    /** Asks the backend for a fresh code + secret, starts polling, and opens the code-entry page. */
    private static void beginStart() {
        try {
            DeviceLinkStart started = OtsApiClient.startDeviceLink();
            DeviceLinkSession session = new DeviceLinkSession(
                    started.userCode(), started.deviceSecret(), started.pollIntervalSeconds());
            // `active` is published before scheduling, so the first poll's `active == this` check
            // holds.
            active = session;
            session.pollTask = ApiPollExecutor.get().scheduleWithFixedDelay(
                    session::pollOnce,
                    session.pollIntervalSeconds,
                    session.pollIntervalSeconds,
                    TimeUnit.SECONDS
            );
            Minecraft.getInstance().execute(() -> {
                // The browser is opened on the client thread, after polling has started.
                Util.getPlatform().openUri(started.verificationUrl());
                ObjectManagerScreenController.refreshAiPanelIfShowing();
            });
        } catch (Exception e) {
            Ots.LOGGER.error("Failed to start device link", e);
            Minecraft.getInstance().execute(() -> {
                // On failure `active` stays null, so the next `start` can try again.
                ObjectManagerScreenController.refreshAiPanelIfShowing();
            });
        }
    }

    /** One poll tick. Stores the token on approval, and retries on transient errors. */
    private void pollOnce() {
        // Stop as soon as cancelled.
        if (active != this) {
            return;
        }
        try {
            DeviceLinkPollResult result = OtsApiClient.pollDeviceLink(deviceSecret);
            switch (result.status()) {
                case APPROVED -> {
                    // Cancelling here stops further ticks before the token is applied on the
                    // client thread.
                    pollTask.cancel(false);
                    Minecraft.getInstance().execute(() -> {
                        // The token is stored before `onLogin`, because `pollOnce` there needs a
                        // session to fetch.
                        OtsAuthStore.setToken(result.token());
                        Telemetry.emit("mod_login_success");
                        // Begin polling the fresh account's tier.
                        ClientEntitlements.onLogin();
                        active = null;
                        ObjectManagerScreenController.refreshAiPanelIfShowing();
                    });
                }
                case EXPIRED -> {
                    // The link window elapsed; stop polling and end the session.
                    pollTask.cancel(false);
                    Minecraft.getInstance().execute(() -> {
                        // `state` is set only here; approval and cancel leave it `WAITING`.
                        state = State.EXPIRED;
                        active = null;
                        ObjectManagerScreenController.refreshAiPanelIfShowing();
                    });
                }
                case PENDING -> {
                    // Keep waiting. Nothing to do until the user approves in the browser.
                }
            }
        } catch (Exception e) {
            // A transient failure shouldn't abort the login. Log and retry next tick.
            Ots.LOGGER.warn("Device link poll failed, retrying", e);
        }
    }
}
