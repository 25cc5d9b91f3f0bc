package pribevo.ots.client.api;

import java.util.Optional;

import pribevo.ots.Ots;

import net.minecraft.client.Minecraft;

/**
 * Caches the player's account-holder name fetched from `GET /api/v2/me`. `name()` is empty until
 * the fetch completes.
 *
 * <p>`retry` re-attempts the fetch if a prior attempt failed. All callbacks run on the client thread.
 */
public final class UserProfile {

    /**
     * Null means not loaded, or the account has no name.
     */
    private static volatile String name;
    private static volatile boolean loading = false;
    private static volatile boolean failed = false;

    private UserProfile() {
    }

    public static Optional<String> name() {
        return Optional.ofNullable(name);
    }

    /** Whether the profile fetch is currently in flight. */
    public static boolean isLoading() {
        return loading;
    }

    /** Whether the most recent profile fetch failed and not yet recovered. */
    public static boolean hasFailed() {
        return failed;
    }

    /** Clears a prior failure (if any) and attempts to load the name. */
    public static void retry(Runnable onLoaded) {
        failed = false;
        // `retry` does nothing while a fetch is in flight or with no session.
        ensureLoaded(onLoaded);
    }

    public static void ensureLoaded(Runnable onLoaded) {
        // Already loaded, in flight, previously failed (use retry to re-attempt), or no session.
        if (name != null || loading || failed || OtsAuthStore.token().isEmpty()) {
            return;
        }
        
        // `loading` is set before the submit, so a second call in the meantime returns early.
        loading = true;
        ApiPollExecutor.get().submit(() -> {
            try {
                OtsApiClient.MeProfile fetched = OtsApiClient.fetchProfile();
                Minecraft.getInstance().execute(() -> {
                    // A null name leaves `name()` empty, so a later `ensureLoaded` refetches.
                    name = fetched.name();
                    loading = false;
                    failed = false;
                    // Fold the tier into `ClientEntitlements` so tier gating updates from the same fetch.
                    ClientEntitlements.update(fetched.pro());
                    onLoaded.run();
                });
            } catch (Exception e) {
                Ots.LOGGER.warn("Failed to fetch user profile", e);
                Minecraft.getInstance().execute(() -> {
                    loading = false;
                    failed = true;
                    // `onLoaded` runs on failure too, so callers can render `hasFailed()`.
                    onLoaded.run();
                });
            }
        });
    }

    /** Drops the cached profile data and failure state on sign-out. */
    public static void clear() {
        // A fetch still in flight can repopulate `name` after this clear.
        name = null;
        loading = false;
        failed = false;
    }
}
