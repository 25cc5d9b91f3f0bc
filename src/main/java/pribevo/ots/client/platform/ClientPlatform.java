/*
 * Lazily finds and caches the first OtsClientPlatform service implementation on the classpath,
 * failing with IllegalStateException when none is present.
 */
package pribevo.ots.client.platform;

import java.util.ServiceLoader;

/**
 * Client-side platform access point, discovered via {@link ServiceLoader}.
 */
public final class ClientPlatform {
    private static OtsClientPlatform instance;

    private ClientPlatform() {
    }

    public static OtsClientPlatform get() {
        if (instance == null) {
            // With several providers, findFirst keeps whichever ServiceLoader yields first.
            instance = ServiceLoader.load(OtsClientPlatform.class)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No OtsClientPlatform implementation found on the classpath."));
        }
        return instance;
    }
}
