/*
 * Checks BaseHandler's worker thread through a subclass that records processed items in a blocking
 * queue. Items added before resume wait, a throwing item is skipped without stopping later ones,
 * pause holds new items back again, and exit ends the thread.
 */
package com.seltatro.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseHandlerTest {

    /**
     * process throws for "bad" and queues everything else, so the test can wait with a timeout for
     * each result.
     */
    static class Recorder extends BaseHandler {
        final BlockingQueue<Object> done = new LinkedBlockingQueue<>();

        @Override
        public void process(Object item) {
            if ("bad".equals(item)) {
                throw new IllegalStateException("bad");
            }
            done.add(item);
        }

        /**
         * Returns null when nothing is processed within the time given.
         */
        Object next(long millis) throws InterruptedException {
            return done.poll(millis, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void processesInOrderOnlyWhileResumedUntilExit() throws Exception {
        Recorder handler = new Recorder();
        handler.start();
        handler.add(1);
        handler.add("bad");
        handler.add(2);
        // A 300 ms null shows that nothing is processed before resume.
        assertNull(handler.next(300));
        handler.resume();
        // 2 following 1 directly shows that "bad" produced no entry and did not stop the worker.
        assertEquals(1, handler.next(5000));
        assertEquals(2, handler.next(5000));
        handler.pause();
        handler.add(3);
        assertNull(handler.next(300));
        handler.resume();
        assertEquals(3, handler.next(5000));

        Thread worker = null;
        // The worker is found by its thread name, "Recorder". If several threads match, the last
        // one seen is used.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("Recorder".equals(t.getName())) {
                worker = t;
            }
        }
        handler.exit();
        worker.join(5000);
        assertFalse(worker.isAlive());
    }
}
