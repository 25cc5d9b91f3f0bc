package pribevo.ots.client.render;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.function.Consumer;
import java.util.function.Supplier;

import pribevo.ots.Ots;

import net.minecraft.client.Minecraft;

/**
 * Single low-priority daemon worker thread for off-thread ghost builds. Renderers submit a
 * build step and receive the result on the client thread, where the GPU upload and state
 * handoff happen.
 *
 * Build failures are logged and the result dropped; the failure callback still runs.
 */
final class GhostBuildExecutor {
    /**
     * With one thread, builds run in submit order and never at the same time. The daemon flag
     * keeps a pending build from holding up JVM exit.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(final Runnable r) {
                    final var thread = new Thread(r, "OtsGhostBuilder");
                    thread.setDaemon(true);
                    thread.setPriority(Thread.MIN_PRIORITY);
                    return thread;
                }
            });

    private GhostBuildExecutor() {
    }

    static <T> void submit(final Supplier<T> build, final Consumer<T> onDone, final Runnable onFailed) {
        EXECUTOR.submit(() -> {
            try {
                final T result = build.get();
                // This hops back to the client thread, because onDone uploads GPU buffers and
                // changes render state.
                Minecraft.getInstance().execute(() -> onDone.accept(result));
            } catch (final Exception e) {
                // When the build fails, onDone is never called; onFailed runs on the client thread
                // instead, so the caller's in-flight flag is cleared and a later change rebuilds.
                Ots.LOGGER.error("Ghost rebuild failed", e);
                Minecraft.getInstance().execute(onFailed);
            }
        });
    }
}
