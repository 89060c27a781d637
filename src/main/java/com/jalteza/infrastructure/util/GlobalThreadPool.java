package com.jalteza.infrastructure.util;

/**
 * Interface for a global thread pool that provides methods for asynchronous execution.
 */
public interface GlobalThreadPool {

    /**
     * Context key for the worker count; the implementation defaults to one thread.
     */
    static final String THREAD_COUNT_KEY = "GlobalThreadPool.num_threads";

    /**
     * Executes the specified {@link Runnable} asynchronously.
     *
     * @param runnable the task to run
     */
    void executeAsynchronously(Runnable runnable);

}
