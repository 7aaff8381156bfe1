package com.lannetro.tools.connectivity;

import android.os.Handler;
import android.os.Looper;

/**
 * Delayed callbacks on the main looper.
 */
public final class Scheduler {
    private static Handler handler;

    private Scheduler() {
    }

    /**
     * Created lazily on the main looper, so callbacks run on the main thread whatever thread
     * schedules them.
     */
    private static synchronized Handler handler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /**
     * Re-arms the callback: a pending run is dropped and the new delay replaces it.
     */
    public static void schedule(long delayMs, Callback callback) {
        // Clears an earlier cancel, so isCancelled is false again.
        callback.cancelled = false;
        final Handler h = handler();
        h.removeCallbacks(callback);
        // A negative delay is clamped to 0.
        h.postDelayed(callback, Math.max(0, delayMs));
    }

    /**
     * Override run() or execute().
     */
    public abstract static class Callback implements Runnable {
        private volatile boolean cancelled;

        @Override
        public void run() {
            // run does not check cancelled; cancel works by removing the pending post.
            execute();
        }

        public void execute() {
        }

        public void cancel() {
            cancelled = true;
            handler().removeCallbacks(this);
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
