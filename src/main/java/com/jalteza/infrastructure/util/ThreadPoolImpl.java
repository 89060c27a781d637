package com.jalteza.infrastructure.util;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;
import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;
import EDU.oswego.cs.dl.util.concurrent.ThreadFactory;

import com.jalteza.util.Verify;

import org.apache.log4j.Logger;

/**
 * Implementation of {@link ThreadPool} that is backed by {@link PooledExecutor}.
 */
public class ThreadPoolImpl implements ThreadPool {

    private static final Logger logger = Logger.getLogger(ThreadPoolImpl.class);

    private static final Object staticMonitor = new Object();
    private static int nextThreadNumber = 1;

    private final PooledExecutor pool;

    /**
     * Creates a thread pool.
     * A {@link LinkedQueue} is used as a queue for awaiting tasks.
     * When the thread pool is canceled, the threads are
     * given an {@link Runnable} which executes <code>Thread.currentThread().interrupt();</code>
     * to ensure the queue is processed fully before the threads exit.
     *
     * @param name        the base name of the thread pool used when naming the threads
     * @param threadCount the number of threads created in the pool
     */
    public ThreadPoolImpl(final String name, int threadCount) {
        // The LinkedQueue is unbounded, so execute never blocks waiting for space.
        pool = new PooledExecutor(new LinkedQueue()) {

            /*
             * Overridden to send a wakeup message to each thread to ensure the queue
             * is completely processed before exiting.
             *
             * @see EDU.oswego.cs.dl.util.concurrent.PooledExecutor#shutdownAfterProcessingCurrentlyQueuedTasks(EDU.oswego.cs.dl.util.concurrent.PooledExecutor.BlockedExecutionHandler)
             */
            public synchronized void shutdownAfterProcessingCurrentlyQueuedTasks(BlockedExecutionHandler h) {
                super.shutdownAfterProcessingCurrentlyQueuedTasks(h);

                // One wakeup per live thread; the wakeups queue behind the pending tasks, so each
                // thread finishes the queued work before it receives its interrupt and leaves.
                int numThreads = getPoolSize();
                for (int i = 0; i < numThreads; i++) {
                    try {
                        handOff_.put(new Runnable() {
                            public void run() {
                                // Use interrupt to break out of the thread's main loop after any currently
                                // queued tasks are processed.
                                Thread.currentThread().interrupt();
                            }
                        });
                    } catch (InterruptedException e) {
                        // If interrupted here, that thread gets no wakeup and termination may wait
                        // on it.
                        logger.error("thread interrupted", e);
                    }
                }
            }
        };

        pool.setThreadFactory(new ThreadFactory() {
            public Thread newThread(Runnable runnable) {
                // The number comes from a static counter, so thread names stay distinct across
                // every pool in the JVM.
                return new Thread(runnable, name + "-" + getNextThreadNumber());
            }
        });
        // Threads never time out, so the pool size stays at threadCount, which keeps the wakeup
        // count in shutdown correct.
        pool.setKeepAliveTime(-1); // All threads live indefinitely.
        pool.createThreads(threadCount);
    }

    /*
     * @see com.jalteza.infrastructure.util.ThreadPool#cancel()
     */
    public void cancel() {
        if (pool != null) {
            // Blocks until every queued task has run; an interrupt while waiting is logged and
            // re-asserted once waiting completes.
            pool.shutdownAfterProcessingCurrentlyQueuedTasks();
            callUninterruptibly(new InterruptibleCall() {
                public void run() throws InterruptedException {
                    pool.awaitTerminationAfterShutdown();
                }
            });
        }
    }

    /*
     * @see com.jalteza.infrastructure.util.ThreadPool#executeAsynchronously(java.lang.Runnable)
     */
    public void executeAsynchronously(Runnable runnable) {
        Verify.argument(runnable != null);
        // An interrupt during hand-off is logged, the hand-off is retried, and the interrupt is
        // re-asserted once the task has been queued.
        callUninterruptibly(new InterruptibleCall() {
            public void run() throws InterruptedException {
                pool.execute(runnable);
            }
        });
    }

    /** A call that may be interrupted while it waits. */
    private interface InterruptibleCall {
        void run() throws InterruptedException;
    }

    /**
     * Makes the call until it completes. An interrupt while it waits is logged, the call is made
     * again, and the interrupt is re-asserted once the call has completed.
     */
    private static void callUninterruptibly(InterruptibleCall call) {
        boolean interrupted = false;
        while (true) {
            try {
                call.run();
                break;
            } catch (InterruptedException e) {
                logger.error("thread interrupted", e);
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Gets the next thread number to be used for identification purposes.
     *
     * @return the next unique identifier to be used for a thread
     */
    private static int getNextThreadNumber() {
        synchronized (staticMonitor) {
            int threadNumber = nextThreadNumber++;

            //If we wrap to a negative number, then roll over to 1.

            if (nextThreadNumber < 0) {
                nextThreadNumber = 1;
            }

            return threadNumber;
        }

    }
}
