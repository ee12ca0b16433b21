package com.telbetix.jardis.core.lsp.handler;

import com.telbetix.jardis.core.JardisSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the long jobs of the LSP handlers (syntax checking, indexing) out of the message handling
 */
public class LspServiceWorkers {

    private static final Logger LOGGER = LoggerFactory.getLogger(LspServiceWorkers.class);

    public enum WorkerType {
        CachedPool
    }

    /**
     * A submitted job: it stops at the next check of isStopped() once stopped
     */
    public static class Completable {

        private final String name;
        private final JardisSession jardisSession;
        /**
         * Per-job values that more than one thread may touch, hence a concurrent map.
         */
        private final Map<String, Object> attributes = new ConcurrentHashMap<>();
        /**
         * volatile, so the worker thread sees a stop() called from another thread.
         */
        private volatile boolean stopped;

        Completable(String name, JardisSession jardisSession) {
            this.name = name;
            this.jardisSession = jardisSession;
        }

        public boolean isStopped() {
            return stopped;
        }

        public void stop() {
            stopped = true;
        }

        public Map<String, Object> getAttributes() {
            return attributes;
        }
    }

    /**
     * Threads are made on demand and are daemons, so a running job does not keep the JVM from
     * exiting.
     */
    private static final ExecutorService CACHED_POOL = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "LspServiceWorker");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Every access holds the lock of RUNNING, since an ArrayList cannot be shared across threads
     * without it.
     */
    private static final List<Completable> RUNNING = new ArrayList<>();

    /**
     * Lets the running code find its own job through getCompletable() without passing it along.
     */
    private static final ThreadLocal<Completable> CURRENT = new ThreadLocal<>();

    /**
     * @param stopPrevious when true, the running job of the same session with the same name is stopped
     * @param onDone called when the job is over
     */
    public static Future<?> submitJob(WorkerType workerType, String name, JardisSession jardisSession, Runnable runnable,
                                      boolean stopPrevious, Consumer<Completable> onDone) {
        Completable completable = new Completable(name, jardisSession);
        // Stopping and adding happen under one lock, so two jobs of the same name submitted
        // together cannot miss each other.
        synchronized (RUNNING) {
            // Stopping only sets the flag; the previous job keeps running until it checks
            // isStopped().
            if (stopPrevious) {
                RUNNING.stream()
                        .filter(running -> running.jardisSession == jardisSession && running.name.equals(name))
                        .forEach(Completable::stop);
            }
            RUNNING.add(completable);
        }
        return CACHED_POOL.submit(() -> {
            // Set on the pool thread itself, as a thread local set by the submitter would not be
            // seen here.
            CURRENT.set(completable);
            try {
                runnable.run();
            } catch (Exception e) {
                LOGGER.warn("Job {} ended with: {}", name, e.getMessage(), e);
            } finally {
                // Removed before the thread goes back to the pool, so the next job on it does not
                // see this one.
                CURRENT.remove();
                synchronized (RUNNING) {
                    RUNNING.remove(completable);
                }
                // Runs on the worker thread after the job has left RUNNING, whether it failed or
                // not.
                onDone.accept(completable);
            }
        });
    }

    /**
     * @return the job running on this thread, null when there is none
     */
    public static Completable getCompletable() {
        return CURRENT.get();
    }

    /**
     * Stops every job of the session; like stop(), it does not wait for them to end.
     */
    public static void stopAllCompletables(JardisSession jardisSession) {
        synchronized (RUNNING) {
            RUNNING.stream()
                    .filter(running -> running.jardisSession == jardisSession)
                    .forEach(Completable::stop);
        }
    }
}
