/*
 * Keeps listeners through weak references and fans each event out by starting one new thread per
 * live listener, pruning references that have been cleared. A listener stays registered only while
 * something else holds it strongly. Adding, removing, dispatching and clearing all lock the same
 * list.
 */
package com.pritanex;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.ListIterator;

// Utility collection of event listeners
final class EventListenerList<T> {

    public abstract static class EventRunner<T> {
        public abstract void run(T listener);
    }

    private final LinkedList<WeakReference<T>> eventHandlers = new LinkedList<>();

    void dispatchEvent(final EventRunner<T> runner) {
        synchronized (eventHandlers) {
            ListIterator<WeakReference<T>> iterator = eventHandlers.listIterator();
            while (iterator.hasNext()) {
                final T listener = iterator.next().get();
                if (listener == null) {
                    // Cleared entries are dropped during dispatch; listener calls run in no fixed
                    // order and may finish after this method returns.
                    iterator.remove();
                } else {
                    // Each listener is notified on its own thread
                    new Thread() {
                        @Override
                        public void run() {
                            runner.run(listener);
                        }
                    }.start();
                }
            }
        }
    }

    void removeListener(T listener) {
        synchronized (eventHandlers) {
            ListIterator<WeakReference<T>> iterator = eventHandlers.listIterator();
            while (iterator.hasNext()) {
                WeakReference<T> reference = iterator.next();
                if (listener == reference.get()) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Register an event handler.
     *
     * @param listener the object that will receive the events.
     */
    void addListener(T listener) {
        synchronized (eventHandlers) {
            // Removing first keeps a single entry per listener and moves an existing one to the
            // end; the monitor is reentrant, so the nested lock does not block.
            removeListener(listener);
            eventHandlers.add(new WeakReference<>(listener));
        }
    }

    public void clear() {
        synchronized (eventHandlers) {
            eventHandlers.clear();
        }
    }
}
