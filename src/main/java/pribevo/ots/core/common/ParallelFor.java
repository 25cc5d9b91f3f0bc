/*
 * Splits the index range from 0 to count into equal chunks and runs them on a shared fixed pool of
 * daemon threads. The caller submits every chunk but the first, runs the first itself, then waits
 * on each future in order, rethrowing a worker's unchecked failure. Calls made on a pool thread
 * run the whole range serially instead of queuing more tasks.
 */
package pribevo.ots.core.common;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntConsumer;

/**
 * Fixed-size parallel range helper. The calling thread runs the first chunk itself; calls made from a worker thread
 * run serially.
 */
public final class ParallelFor {

    private ParallelFor() {
    }

    public static void range(int count, int minPerWorker, IntConsumer body) {
        int workers = workerCount(count, minPerWorker);
        if (workers <= 1) {
            runRange(0, count, body);
            return;
        }

        // Ceiling division: count 10 with 3 workers gives chunk 4, so the ranges are 0-4, 4-8 and
        // 8-10.
        int chunk = (count + workers - 1) / workers;
        List<Future<?>> futures = new ArrayList<>(workers - 1);
        for (int worker = 1; worker < workers; worker++) {
            int from = worker * chunk;
            int to = Math.min(count, from + chunk);
            // Rounding up can leave trailing workers empty: count 5 with 4 workers gives chunk 2,
            // and worker 3 would start at 6.
            if (from >= to) {
                break;
            }
            futures.add(EXECUTOR.submit(() -> runRange(from, to, body)));
        }
        // Runs after submission so the caller's chunk overlaps the pool's work rather than waiting
        // for it.
        runRange(0, Math.min(count, chunk), body);
        for (Future<?> future : futures) {
            await(future);
        }
    }

    public static int parallelism() {
        // The extra one counts the calling thread, matching the worker cap used by range.
        return Thread.currentThread() instanceof WorkerThread || THREAD_COUNT <= 1 ? 1 : THREAD_COUNT + 1;
    }

    private static final int MAX_THREADS = 8;
    /**
     * Leaves two processors free, capped at eight and never below one; four processors give two
     * pool threads.
     */
    private static final int THREAD_COUNT = Math.max(1, Math.min(MAX_THREADS, Runtime.getRuntime().availableProcessors() - 2));
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(THREAD_COUNT, new WorkerThreadFactory());

    private static int workerCount(int count, int minPerWorker) {
        if (Thread.currentThread() instanceof WorkerThread || THREAD_COUNT <= 1) {
            return 1;
        }
        // With count 100 and minPerWorker 30 this asks for 3 workers, then caps at the pool size
        // plus the caller.
        return Math.max(1, Math.min(THREAD_COUNT + 1, count / Math.max(1, minPerWorker)));
    }

    private static void runRange(int from, int to, IntConsumer body) {
        for (int index = from; index < to; index++) {
            body.accept(index);
        }
    }

    /**
     * Unwraps the worker's exception so the caller sees the original unchecked exception or error.
     */
    private static void await(Future<?> future) {
        try {
            future.get();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for a parallel loop worker.", exception);
        } catch (ExecutionException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("A parallel loop worker failed.", exception);
        }
    }

    private static final class WorkerThread extends Thread {

        private WorkerThread(Runnable target, String name) {
            super(target, name);
            // Daemon threads do not keep the JVM running once other threads finish.
            setDaemon(true);
            setPriority(Thread.MIN_PRIORITY);
        }
    }

    private static final class WorkerThreadFactory implements ThreadFactory {

        private final AtomicInteger count = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            return new WorkerThread(runnable, "OtsParallel-" + count.getAndIncrement());
        }
    }
}
