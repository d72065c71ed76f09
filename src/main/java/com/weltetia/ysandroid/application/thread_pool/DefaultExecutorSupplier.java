/*
 * Lazily creates one shared fixed-size thread pool and hands the same pool to every caller.
 */
package com.weltetia.ysandroid.application.thread_pool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One process-wide pool for background work such as the WebAPIAsyncLayer calls.
 */
public class DefaultExecutorSupplier {

    private static DefaultExecutorSupplier instance;

    private final ExecutorService backgroundTasks;

    /**
     * Synchronized so that two threads calling this first at the same time still create only one
     * instance.
     */
    public static synchronized DefaultExecutorSupplier getInstance() {
        if (instance == null)
            instance = new DefaultExecutorSupplier();

        return instance;
    }

    private DefaultExecutorSupplier() {
        // The pool size is twice the processor count, so 4 cores give 8 threads; further tasks
        // wait in the queue.
        backgroundTasks = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);
    }

    public ExecutorService forBackgroundTasks() {
        return backgroundTasks;
    }
}
