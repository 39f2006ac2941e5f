/*
 * Sends work either to the main thread through a Handler or to one shared cached thread pool for
 * background tasks.
 */
package com.sy277.sdk.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A cached pool creates threads on demand and reuses idle ones, so the number of tasks running
     * at once has no upper limit.
     */
    private static final ExecutorService ioExecutor = Executors.newCachedThreadPool();

    /**
     * 在主线程执行
     */
    public static void runOnUiThread(Runnable runnable) {
        // post always queues the task, even when called from the main thread, so it runs after the
        // current message.
        mainHandler.post(runnable);
    }

    /**
     * 在后台线程执行
     */
    public static void runOnIOThread(Runnable runnable) {
        ioExecutor.execute(runnable);
    }
}
