/*
 * Lazily builds one main-looper Handler and one cached pool of daemon threads, and routes work to
 * them. Every entry point goes through the synchronized init, so whichever thread calls first
 * creates both. execute and runTask wrap the work so that an Exception from doWork or execute is
 * logged instead of ending the pool thread. runTask also keeps the Future on the task, so cancel
 * can reach it later.
 */
package com.lannetro.tools.helpers;

import android.os.Handler;
import android.os.Looper;

import com.lannetro.tools.helpers.log.Diagnostics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Main-looper posting and background work.
 */
public final class Environment {
    private static Handler mainHandler;
    private static ExecutorService executor;

    private Environment() {
    }

    public static synchronized void init() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        if (executor == null) {
            // A cached pool starts a new thread when none is idle and reuses idle ones, so long
            // tasks never wait behind each other.
            executor = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    final Thread thread = new Thread(r, "Environment");
                    // Daemon threads do not keep the JVM from exiting while work is still running.
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
    }

    private static Handler mainHandler() {
        init();
        return mainHandler;
    }

    private static ExecutorService executor() {
        init();
        return executor;
    }

    public static void post(Runnable r) {
        mainHandler().post(r);
    }

    /**
     * Always queued, even from the main thread, so it runs on a later turn of the loop.
     */
    public static void postAsync(Runnable r) {
        mainHandler().post(r);
    }

    public static void execute(final BackgroundTask task) {
        executor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.doWork();
                } catch (Exception ex) {
                    Diagnostics.logException(ex);
                }
            }
        });
    }

    /**
     * The args are not used.
     */
    public static void runTask(final Task task, Object[] args) {
        task.future = executor().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    task.execute();
                } catch (Exception ex) {
                    Diagnostics.logException(task.name, "", ex);
                }
            }
        });
    }

    /**
     * Cancels the task and interrupts its thread if it is running.
     */
    public static void cancel(Task task) {
        // A task never passed to runTask has no Future, so cancelling it does nothing.
        final Future<?> future = task.future;
        if (future != null) {
            future.cancel(true);
        }
    }

    public abstract static class Task {
        private final String name;
        private volatile Future<?> future;

        public Task() {
            this("Task");
        }

        public Task(String name) {
            this.name = name;
        }

        protected abstract void execute();
    }

    public abstract static class BackgroundTask {
        protected abstract void doWork();
    }
}
