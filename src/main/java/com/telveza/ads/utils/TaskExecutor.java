/*
 * One shared cached thread pool for background work, plus a helper that posts work to the main
 * looper.
 */
package com.telveza.ads.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's network work off the main thread; results come back with onMainThread.
 */
public class TaskExecutor {

    private static final TaskExecutor INSTANCE = new TaskExecutor();

    /**
     * Threads are created on demand and reused, are named telveza-ads, and are marked daemon so
     * they do not keep the JVM running.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "telveza-ads");
        thread.setDaemon(true);
        return thread;
    });

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    public static void onMainThread(Runnable task) {
        // Works from any thread, since the handler is bound to the main looper rather than the
        // caller's.
        new Handler(Looper.getMainLooper()).post(task);
    }
}
