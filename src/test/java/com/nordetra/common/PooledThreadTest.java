/*
 * Tests the order of PooledThread's callbacks with a worker that records each call in a
 * thread-safe list and releases a semaphore from onDoneProbe. One activation runs config,
 * activate, probe and done for its object. A failure in probe or in done goes to onProbeException,
 * and the worker then waits for the next activation.
 */
package com.nordetra.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PooledThreadTest {

    static class Worker extends PooledThread {
        final List<String> events = new CopyOnWriteArrayList<String>();
        final Semaphore done = new Semaphore(0);

        public void onConfig(Object obj) {
            events.add("config " + obj);
        }

        public void onActivate(Object obj) {
            events.add("activate " + obj);
        }

        public void onProbe(Object obj) {
            events.add("probe " + obj);
            if ("bad".equals(obj)) {
                throw new IllegalStateException("probe failed");
            }
        }

        public void onProbeException(Object obj, Exception e) {
            events.add("exception " + obj + " " + e.getMessage());
        }

        public void onDoneProbe(Object obj) {
            events.add("done " + obj);
            // Released before the possible throw, so the test stops waiting even when done fails.
            done.release();
            if ("late".equals(obj)) {
                throw new IllegalStateException("done failed");
            }
        }
    }

    @Test
    public void eachActivationProbesOnceThenFinishes() throws Exception {
        Worker w = new Worker();
        w.setDaemon(true);
        w.start();
        w.activate("job1");
        assertTrue(w.done.tryAcquire(5, TimeUnit.SECONDS));
        // Polls up to 50 times at 20 ms apart, one second in all, until the worker has finished
        // the activation.
        for (int i = 0; i < 50 && w.isRunning(); i++) {
            Thread.sleep(20);
        }
        assertFalse(w.isRunning());
        w.activate("bad");
        assertTrue(w.done.tryAcquire(5, TimeUnit.SECONDS));
        // Gives the worker time to add its last events before the list is compared.
        Thread.sleep(100);
        assertEquals("[config job1, activate job1, probe job1, done job1, "
                + "config bad, activate bad, probe bad, exception bad probe failed, done bad]", w.events.toString());
    }

    /**
     * The timeout fails the test, rather than letting it hang, if the worker never takes the
     * second activation.
     */
    @Test(timeout = 10000)
    public void aFailedDoneIsReportedOnceAndTheWorkerWaitsAgain() throws Exception {
        Worker w = new Worker();
        w.setDaemon(true);
        // A config call before start is recorded at once, ahead of the first activation's events.
        w.config("idle");
        w.start();
        w.activate("late");
        assertTrue(w.done.tryAcquire(5, TimeUnit.SECONDS));
        w.activate("job2");
        assertTrue(w.done.tryAcquire(5, TimeUnit.SECONDS));
        Thread.sleep(100);
        assertFalse(w.isRunning());
        assertEquals("[config idle, config late, activate late, probe late, done late, exception late done failed, "
                + "config job2, activate job2, probe job2, done job2]", w.events.toString());
    }
}
