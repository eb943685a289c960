package com.qualerix.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs work on the UI thread, or later and periodically on a scheduled pool.
 */
public class ThreadPoolHelper {
    private static final ThreadPoolHelper INSTANCE = new ThreadPoolHelper();
    private static final Handler sUiHandler = new Handler(Looper.getMainLooper());
    private ScheduledExecutorService mScheduledPool;

    public static ThreadPoolHelper getInstance() {
        return INSTANCE;
    }

    private ThreadPoolHelper() {
    }

    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            sUiHandler.post(runnable);
        }
    }

    public static void runOnUiThread(Runnable runnable, long delayMs) {
        sUiHandler.postDelayed(runnable, delayMs);
    }

    private synchronized ScheduledExecutorService getScheduledPool() {
        if (mScheduledPool == null || mScheduledPool.isShutdown()) {
            mScheduledPool = Executors.newScheduledThreadPool(2);
        }
        return mScheduledPool;
    }

    /**
     * Runs the task once, after the delay.
     */
    public Future startScheduleTask(Runnable runnable, long delayMs) {
        return getScheduledPool().schedule(runnable, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the task every periodMs, first after delayMs, until shutDownScheduledTask.
     */
    public Future startScheduleTask(Runnable runnable, long delayMs, long periodMs) {
        return getScheduledPool().scheduleAtFixedRate(runnable, delayMs, periodMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops every scheduled task; a later start makes a new pool.
     */
    public synchronized void shutDownScheduledTask() {
        if (mScheduledPool != null) {
            mScheduledPool.shutdownNow();
            mScheduledPool = null;
        }
    }
}
