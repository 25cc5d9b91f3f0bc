/*
 * Hands every caller of get the same single-threaded scheduled executor, so all tasks submitted
 * through it run one at a time on one low-priority thread.
 */
package pribevo.ots.client.api;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/** Single shared daemon thread for API polling. */
public final class ApiPollExecutor {

    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "OtsApiPoll");
        // A daemon thread never keeps the JVM from exiting while polls are scheduled.
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    private ApiPollExecutor() {
    }

    public static ScheduledExecutorService get() {
        return EXECUTOR;
    }
}
