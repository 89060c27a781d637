/*
 * Runs synchronous command executors one at a time, in queue order, on a single thread started by
 * doStart. Callers put executors into a blocking FIFO queue, and the thread takes each one, calls
 * execute and reports the outcome as a committed or aborted event. Two identity-compared marker
 * objects share the queue, one to wake waiters and one to stop the thread, so where they sit among
 * the executors fixes what has finished.
 */
package com.jalteza.infrastructure.work.command;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;

public class SynchronousExecutionServiceImpl extends ManagedLifeCycleImpl implements
        SynchronousExecutionService {

    private static final Logger logger = Logger.getLogger(SynchronousExecutionService.class);

    private static final long EXECUTION_TOLERANCE = 500; // ms.

    private Thread processingThread;

    /**
     * Holds CommandExecutor instances and the two markers; take blocks while the queue is empty.
     */
    private final LinkedQueue executors = new LinkedQueue();

    private final Object SHUTDOWN_COMMAND = new Object();

    private final Object WAIT_COMMAND = new Object();
    /**
     * Monitor a waiting caller sleeps on; the processing thread notifies on it when it dequeues
     * WAIT_COMMAND.
     */
    private final Object WAIT_OBJECT = new Object();

    private final Context context;

    public SynchronousExecutionServiceImpl(Context context) {
        Verify.argumentNotNull(context, "context");
        this.context = context;
    }

    public void executeSynchronous(CommandExecutor executor) {
        Verify.argumentNotNull(executor);
        Verify.argument(executor.isSynchronous());

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("adding command " + executor);
            }
            executors.put(executor);
        }
        catch (InterruptedException e) {
            // On interrupt the executor is not queued; its execute has already returned null, so it
            // is reported as aborted.
            logger.info("Unable to queue synchronous command for processing: " + executor, e);
            new CommandAbortedEvent(context, executor.getCommand(), e).dispatchAsynchronously();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Must run after start and off the processing thread, which would otherwise wait on itself.
     * The lock is held while the marker is queued and wait releases it, so the notify cannot come
     * before the caller waits. Being woken by this call's own marker means all earlier executors
     * have run, but an earlier caller's marker also wakes it.
     */
    public void waitUntilAllExecuted() {
        Verify.state(processingThread != null);
        Verify.state(!Thread.currentThread().equals(processingThread));

        try {
            synchronized(WAIT_OBJECT) {
                executors.put(WAIT_COMMAND);
                WAIT_OBJECT.wait();
            }
        }
        catch (InterruptedException e) {
            logger.info("Interrupted while waitin for all to be executed", e);
        }
    }

    public Class getRegistrationKey() {
        return SynchronousExecutionService.class;
    }

    protected void doStart() {
        super.doStart();

        assert processingThread == null;
        processingThread = new Thread(new SynchronousCommandProcessor(),
                                      "SynchronousCommandProcessor");

        processingThread.start();
    }

    /**
     * The shutdown marker goes behind anything already queued and the thread exits only once it
     * has seen the marker and the queue is empty, so join returns after the backlog has run. If
     * join is interrupted, the thread reference is kept.
     */
    protected void doPreStop() {
        if (processingThread != null) {
            try {
                executors.put(SHUTDOWN_COMMAND);
                processingThread.join();
                assert !processingThread.isAlive();
                processingThread = null;
            }
            catch (InterruptedException e) {
                logger.info("Couldn't shut down the file system event queue thread:", e);
            }
        }
    }

    private class SynchronousCommandProcessor implements Runnable {
        public void run() {
            boolean shutdown = false;
            // Keeps taking until the shutdown marker has been seen and the queue is empty, so
            // executors queued after the marker still run.
            while (!shutdown || !executors.isEmpty()) {
                Object command = null;
                try {
                    command = executors.take();
                    if (command == SHUTDOWN_COMMAND) {
                        shutdown = true;
                    }
                    else if (command == WAIT_COMMAND)
                    {
                        synchronized(WAIT_OBJECT)
                        {
                            WAIT_OBJECT.notifyAll();  // everybody might as well go to waiting -- sigh
                        }
                    }
                    else {
                        CommandExecutor executor = (CommandExecutor)command;
                        if (logger.isDebugEnabled()) {
                            logger.debug("Executing command " + executor);
                        }
                        try {
                            long startTime = System.currentTimeMillis();
                            // The first execute flagged this executor as redirected, so this call
                            // runs the command through its WorkStrategy.
                            Object commandResult = executor.execute();
                            new CommandCommittedEvent(context,
                                                      executor.getCommand(),
                                                      commandResult).dispatchAsynchronously();
                            long executeTime = System.currentTimeMillis() - startTime;
                            // The measured time covers both the run and the event dispatch; a
                            // warning is logged above EXECUTION_TOLERANCE (500 ms), or every time
                            // when debug logging is on.
                            if ((executeTime > EXECUTION_TOLERANCE) || logger.isDebugEnabled()) {
                                logger
                                        .warn("It took " + executeTime + " millis to execute  "
                                                + executor);
                            }
                        }
                        catch (Throwable e) {
                            // Any throwable, errors included, becomes an aborted event, so one
                            // failing command does not stop the thread.
                            new CommandAbortedEvent(context,
                                                    executor.getCommand(),
                                                    e).dispatchAsynchronously();
                        }
                    }
                }
                catch (InterruptedException e) {
                    // An interrupt while taking is logged and the loop resumes.
                    logger.info("Interrupted while processing commands", e);
                }
            }
        }
    }

}
