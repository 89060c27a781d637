/*
 * Lifecycle-managed service, registered under the GlobalThreadPool key, that hands tasks to a
 * ThreadPoolImpl. The pool is created in doStart, sized from the context, and cancelled in
 * doPreStop. Before start the pool field is null, so executeAsynchronously must run while the
 * lifecycle is operational.
 */
package com.jalteza.infrastructure.util;

import com.jalteza.infrastructure.InfrastructureContext;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;

/**
 * Implementation of {@link GlobalThreadPool} that is backed by {@link ThreadPoolImpl}.
 */
public class GlobalThreadPoolImpl extends ManagedLifeCycleImpl implements GlobalThreadPool {

    private static final Logger logger = Logger.getLogger(GlobalThreadPoolImpl.class);

    private final InfrastructureContext context;
    private ThreadPool pool;

    /**
     * Constructs the global thread pool
     *
     * @param context the context
     */
    public GlobalThreadPoolImpl(InfrastructureContext context) {
        Verify.argument(context != null, "context cannot be null");
        this.context = context;
    }

    /*
     * @see com.jalteza.infrastructure.contextsupport.ContextEnabledObject#getRegistrationKey()
     */
    public Class getRegistrationKey() {
        return GlobalThreadPool.class;
    }

    /*
     * @see com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl#doStart()
     */
    protected void doStart() {
        super.doStart();
        // Falls back to one worker thread when the context supplies no value for THREAD_COUNT_KEY.
        int numThreads = context.getInt(THREAD_COUNT_KEY, 1);
        pool = new ThreadPoolImpl("ICE: GlobalThreadPool Worker", numThreads);
    }

    /*
     * @see com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl#doPreStop()
     */
    protected void doPreStop() {
        // pool is still null if stop comes before start. cancel blocks until the queued tasks have
        // run, and that finishes before the superclass pre-stop.
        if (pool != null) {
            pool.cancel();
        }
        super.doPreStop();
    }

    /*
     * @see com.jalteza.infrastructure.util.GlobalThreadPool#executeAsynchronously(java.lang.Runnable)
     */
    public void executeAsynchronously(Runnable runnable) {
        Verify.argument(runnable != null);
        // The state check guards the pool field, which is unset until doStart runs.
        Verify.state(isOperational());
        pool.executeAsynchronously(runnable);
    }
}
