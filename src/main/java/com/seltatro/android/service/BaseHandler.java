/*
 * Runs queued items on one background thread: start() launches run(), add() queues, resume() and
 * pause() gate the work, and exit() ends the loop. All four share the queue's monitor, which
 * guards the queue and both flags.
 */
package com.seltatro.android.service;

import com.seltatro.utils.logger.Logger;

import java.util.LinkedList;

/**
 * FIFO worker on a thread of its own. It starts paused; queued items go to
 * {@link #process(Object)} in order, one at a time, only while resumed. An exception from one item
 * is logged and the worker goes on.
 */
public abstract class BaseHandler implements Runnable {
    private final LinkedList<Object> queue = new LinkedList<>();
    private boolean paused = true;
    private boolean exited = false;

    public abstract void process(Object item);

    public void start() {
        new Thread(this, getClass().getSimpleName()).start();
    }

    public void add(Object item) {
        synchronized (queue) {
            queue.add(item);
            queue.notifyAll();
        }
    }

    public void resume() {
        synchronized (queue) {
            paused = false;
            queue.notifyAll();
        }
    }

    /**
     * An item already being processed finishes. The worker reads the flag before taking the next
     * item, so no notify is needed here.
     */
    public void pause() {
        synchronized (queue) {
            paused = true;
        }
    }

    public void exit() {
        synchronized (queue) {
            exited = true;
            queue.notifyAll();
        }
    }

    @Override
    public void run() {
        while (true) {
            Object item;
            synchronized (queue) {
                // Rechecked in a loop because wait can return with nothing changed, and add()
                // wakes the worker even while it is paused.
                while (!exited && (paused || queue.isEmpty())) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the worker for good, just as exit does.
                        return;
                    }
                }
                // Exit wins over pending work, so whatever is still queued is never processed.
                if (exited) {
                    return;
                }
                item = queue.removeFirst();
            }
            // process runs outside the lock, so add, pause and exit do not block while an item is
            // handled.
            try {
                process(item);
            } catch (Exception e) {
                Logger.e("process " + item + " failed", e);
            }
        }
    }
}
