package com.jalteza.infrastructure.util;

/**
 * Interface for a general purpose thread pool.
 */
public interface ThreadPool {

    /**
     * Executes the specified runnable using one of the threads.
     * If all threads are busy, it is put on a queue to be processed at a later time.
     *
     * @param runnable the runnable
     */
    void executeAsynchronously(Runnable runnable);

    /**
     * Disallows further calls to {@link #executeAsynchronously} and waits for the currently queued
     * tasks to finish. After calling this method, the thread pool cannot be started again.
     */
    void cancel();
}
