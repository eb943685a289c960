/*
 * Keeps one shared, regularly refreshed difference between two nanosecond times read from the
 * glass device. start schedules a task every 10 ms on a single daemon thread; the task reads an
 * array from RKGlassDevice and stores its second entry minus its first under a lock.
 * getGlassNanoTime returns the latest stored difference, which stays 0 until a reading with at
 * least two entries arrives. stop shuts the executor down, and a later start creates a new one.
 */
package com.qualerix.uxrunityplugin.atw;

import com.qualerix.axr.phone.glassdevice.RKGlassDevice;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class GlassTimestamp {
    private static GlassTimestamp s_glassTimestamp;
    private final Object lock = new Object();
    /**
     * Written by the poller thread and read by callers on other threads, so both sides go through
     * lock; e.g. times 5000 and 7500 store 2500.
     */
    private long deltaTime;
    /**
     * Daemon threads, so the poller does not keep the process alive.
     */
    private final ThreadFactory threadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread t = new Thread(runnable, "GlassTimestamp");
            t.setDaemon(true);
            return t;
        }
    };
    private ScheduledExecutorService executorService = Executors
            .newSingleThreadScheduledExecutor(threadFactory);

    private GlassTimestamp() {
    }

    /**
     * Creates the instance on first call; every call holds the class lock, so concurrent first
     * calls get the same object.
     */
    public static GlassTimestamp getInstance() {
        synchronized (GlassTimestamp.class) {
            if (s_glassTimestamp == null) {
                synchronized (GlassTimestamp.class) {
                    s_glassTimestamp = new GlassTimestamp();
                }
            }
            return s_glassTimestamp;
        }
    }

    private void submit(Runnable task) {
        // A stopped executor cannot take tasks again, so a start after stop polls on a new one.
        if (executorService.isShutdown()) {
            executorService = Executors.newSingleThreadScheduledExecutor(threadFactory);
        }
        // Each call adds another task that runs at once and then every 10 ms, so two starts
        // without a stop poll twice as often.
        executorService.scheduleAtFixedRate(task, 0, 10, TimeUnit.MILLISECONDS);
    }

    public void start() {
        submit(() -> {
            long[] times = RKGlassDevice.getInstance().glassGetTimeNano();
            // A null or short reading is skipped and the previous difference stays in place.
            if (times == null || times.length < 2) {
                return;
            }
            synchronized (lock) {
                deltaTime = (times[1] - times[0]);
            }
        });
    }

    public void stop() {
        if (executorService != null) {
            // The executor cannot be restarted after shutdown; polling stays off until the next
            // start makes a new one.
            executorService.shutdown();
        }
    }

    public long getGlassNanoTime() {
        synchronized (lock) {
            return deltaTime;
        }
    }
}
