package com.lannetro.tools.helpers;

import android.os.Handler;

import com.lannetro.tools.helpers.log.Diagnostics;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Multicast event. Observers run in attach order and receive the event's owner as invoker.
 */
public class Event<T> {
    /**
     * Volatile: it may be set from any thread and is read when dispatch runs on the main thread.
     */
    private static volatile Handler exceptionHandler;

    private final T owner;
    private final ArrayList<Observer<T>> observers = new ArrayList<>();

    public Event(T owner) {
        this.owner = owner;
    }

    public static void setExceptionHandler(Handler handler) {
        exceptionHandler = handler;
    }

    public void attachObserver(Observer<T> observer) {
        // Every access to the list holds this lock, so attach and detach from other threads cannot
        // race the copy in invokeAll.
        synchronized (observers) {
            observers.add(observer);
        }
    }

    /**
     * Removes every observer whose owner is this very object (identity, not equals). If none
     * matches, nothing changes.
     */
    public void detachObservers(Object owner) {
        synchronized (observers) {
            for (Iterator<Observer<T>> it = observers.iterator(); it.hasNext(); ) {
                if (it.next().owner == owner) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Runs over a copy, since observers may detach during dispatch. An observer's exception
     * reaches the caller and the remaining observers are skipped.
     */
    public void invokeAll(Object... args) {
        final ArrayList<Observer<T>> copy;
        synchronized (observers) {
            copy = new ArrayList<>(observers);
        }
        for (Observer<T> observer : copy) {
            observer.action(owner, args);
        }
    }

    /**
     * Posts invokeAll to the main looper. No caller can catch there, so an observer's exception
     * goes to the exception handler.
     */
    public void invokeOnMainThread(final Object... args) {
        Environment.post(new Runnable() {
            @Override
            public void run() {
                try {
                    invokeAll(args);
                } catch (RuntimeException ex) {
                    final Handler handler = exceptionHandler;
                    if (handler != null) {
                        // what is 0 and obj is the exception.
                        handler.obtainMessage(0, ex).sendToTarget();
                    } else {
                        Diagnostics.logException(ex);
                    }
                }
            }
        });
    }

    /**
     * The owner lets detachObservers remove all observers of one object in a single call.
     */
    public abstract static class Observer<T> {
        private final Object owner;

        public Observer(Object owner) {
            this.owner = owner;
        }

        public abstract void action(T invoker, Object... args);
    }
}
