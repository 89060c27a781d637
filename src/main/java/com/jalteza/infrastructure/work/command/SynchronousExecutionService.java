/*
 * Queues command executors for serial execution and lets a caller wait for the queue to drain.
 */
package com.jalteza.infrastructure.work.command;

import com.jalteza.infrastructure.lifecycle.ManagedLifeCycle;

public interface SynchronousExecutionService extends ManagedLifeCycle {

    void executeSynchronous(CommandExecutor executor);

    void waitUntilAllExecuted();

}
