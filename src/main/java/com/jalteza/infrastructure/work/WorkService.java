package com.jalteza.infrastructure.work;

import com.jalteza.infrastructure.lifecycle.ManagedLifeCycle;

/**
 * A lifecycle-managed service that tracks transaction state around units of work. Every state
 * change can fail with WorkException.
 */
public interface WorkService extends ManagedLifeCycle {
    
    //~ Methods ........................................................................................................

    /** Starts a transaction. */
    public void beginTransactionState() throws WorkException;

    /** Commits the current transaction. */
    public void commitTransactionState() throws WorkException;

    /** Rolls back the current transaction. */
    public void abortTransactionState() throws WorkException;

    /** Marks a checkpoint in the current work. */
    public void checkpoint() throws WorkException;

    /** @return If the current transaction is active, or not. */
    public boolean isTransactionActive();
}
