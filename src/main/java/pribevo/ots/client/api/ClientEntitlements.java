package pribevo.ots.client.api;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import pribevo.ots.Ots;
import pribevo.ots.client.scene.OtsClientState;
import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.client.scene.SceneObjectPipeline;
import pribevo.ots.client.ui.ObjectManagerScreenController;

import net.minecraft.client.Minecraft;

/**
 * Caches the user's entitlements (currently just the plan tier) so client-side logic can query it
 * synchronously without a network call, plus whether the first tier fetch has completed (so paywalled
 * UI doesn't mis-fire before that). Periodically polls so upgrades/downgrades made outside the game
 * are picked up.
 */
public final class ClientEntitlements {

    /**
     * Five minutes between tier fetches, counted from the end of the previous fetch.
     */
    private static final long POLL_SECONDS = 300L;

    /** Fallback delay if the API fetch hangs on startup; avoids permanently locking out paywalled actions. */
    private static final long TIER_KNOWN_FALLBACK_SECONDS = 15L;

    /**
     * These are volatile because the poll thread reads them while the client thread writes them.
     */
    private static volatile boolean pro = false;
    private static volatile boolean tierKnown = false;
    /** Clock value after which we treat the tier as known even if the API never responded. */
    private static volatile long tierKnownFallbackMillis = Long.MAX_VALUE;
    /**
     * This field is touched from `init`, `onLogin` and `onLogout` without a lock.
     */
    private static ScheduledFuture<?> pollTask;

    private ClientEntitlements() {
    }

    public static boolean isPro() {
        return pro;
    }

    /** Whether the first tier fetch has completed. False only before the fetch resolves or falls back. */
    public static boolean isTierKnown() {
        // After the fallback time passes, this returns true even if no fetch has ever resolved.
        return tierKnown || System.currentTimeMillis() >= tierKnownFallbackMillis;
    }

    /** Starts polling if a session is present; otherwise the tier is known to be free. */
    public static void init() {
        // With no session there is nothing to fetch, and Free is a definite answer.
        if (OtsAuthStore.token().isEmpty()) {
            tierKnown = true;
            return;
        }
        // Starts the 15-second grace period before gated UI unlocks regardless of the fetch.
        tierKnownFallbackMillis = System.currentTimeMillis() + TIER_KNOWN_FALLBACK_SECONDS * 1000L;
        startPolling();
    }

    /** A device-link login just succeeded: begin polling the fresh account's tier. */
    public static void onLogin() {
        startPolling();
    }

    /** The session ended: stop polling and reset entitlements so no stale gating survives. */
    public static void onLogout() {
        stopPolling();
        setPro(false);
        // The tier is reset to the default Free, a definite answer, not an unknown.
        // (See `isTierKnown`.)
        tierKnown = true;
    }

    /** Applies a freshly fetched tier, from any caller. The first call marks the tier as known and refreshes open UI. */
    static void update(boolean fetchedPro) {
        // The new state is applied on the client thread because `setPro` re-bakes scene objects
        // and refreshes screens.
        Minecraft.getInstance().execute(() -> {
            setPro(fetchedPro);
            markTierKnown();
        });
    }

    private static void startPolling() {
        // A running task is left alone, so repeated logins don't stack pollers.
        if (pollTask == null || pollTask.isCancelled()) {
            // The initial delay of zero fetches the tier straight away.
            pollTask = ApiPollExecutor.get().scheduleWithFixedDelay(
                    ClientEntitlements::pollOnce, 0L, POLL_SECONDS, TimeUnit.SECONDS);
        }
    }

    private static void stopPolling() {
        if (pollTask != null) {
            // Passing `false` lets an in-progress fetch finish, and its `update` may still land
            // after logout.
            pollTask.cancel(false);
            pollTask = null;
        }
    }

    private static void pollOnce() {
        // Nothing to poll without a session.
        if (OtsAuthStore.token().isEmpty()) {
            return;
        }

        try {
            // This blocks on the poll thread.
            OtsApiClient.MeProfile profile = OtsApiClient.fetchProfile();
            update(profile.pro());
        } catch (UnauthorizedException e) {
            // The backend rejected our session. Log out rather than keep polling with a dead token.
            Minecraft.getInstance().execute(() -> {
                // The store, profile and entitlements are cleared together on the client thread.
                OtsAuthStore.clear();
                UserProfile.clear();
                onLogout();
            });
        } catch (Exception e) {
            // A transient failure keeps the last-known tier. Treat it as known so we don't leave
            // the UI gated on a fetch that's never coming.
            Ots.LOGGER.warn("Failed to poll user tier, keeping last value", e);
            // The tier is marked known even on failure, so the UI is not left gated for the whole
            // grace period.
            Minecraft.getInstance().execute(ClientEntitlements::markTierKnown);
        }
    }

    private static void markTierKnown() {
        // The refresh is a one-shot: later calls do nothing.
        if (tierKnown) {
            return;
        }
        tierKnown = true;
        // Re-render any Object Manager screen that defaulted to gated state while the tier was
        // unknown.
        ObjectManagerScreenController.refreshAllIfShowing();
    }

    private static void setPro(boolean newPro) {
        // An unchanged tier skips the costly re-bake.
        if (pro == newPro) {
            return;
        }
        pro = newPro;

        // Re-bake non-applied objects so they reflect the new tier.
        for (SceneObject object : OtsClientState.objects()) {
            // Applied objects keep their blocks, and only pending ones are rebuilt.
            if (!object.isApplied()) {
                SceneObjectPipeline.requestBlockRegen(object);
            }
        }

        ObjectManagerScreenController.refreshAllIfShowing();
    }
}
