package pribevo.ots.platform;

import java.util.ServiceLoader;

/**
 * Global holder for the active loader implementation. {@link #get()} discovers the
 * {@link OtsPlatform} implementation via {@link ServiceLoader} lazily on first call and caches it.
 */
public final class Platform {

    private static OtsPlatform instance;

    private Platform() {}

    public static OtsPlatform get() {
        // If no implementation is found this throws and nothing is cached, so every later call
        // runs discovery again.
        if (instance == null) {
            instance = ServiceLoader.load(OtsPlatform.class)
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException(
                            "No OtsPlatform implementation found on the classpath."));
        }
        return instance;
    }

}
