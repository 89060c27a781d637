/*
 * Tracks whether a transaction is open with one boolean flag held per instance, not per thread,
 * unlike the thread-bound unit of work in UnitOfWorkManager. Begin sets the flag, commit and abort
 * both clear it, and checkpoint leaves it alone, so no data is written or rolled back here.
 */
package com.jalteza.infrastructure.work;

import com.jalteza.infrastructure.InfrastructureContext;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;

public class WorkServiceImpl extends ManagedLifeCycleImpl implements WorkService {
    
    //~ Instance Variables .............................................................................................

    private boolean isTransactionActive = false;

    private InfrastructureContext context;

    //~ Constructors ...................................................................................................

    public WorkServiceImpl( InfrastructureContext context ) {
        this.context = context;
    }

    //~ Methods ........................................................................................................

    public Class getRegistrationKey() {
        // Keyed by the interface, so a lookup of WorkService.class, as in
        // WorkableImpl.getWorkService, finds this instance.
        return WorkService.class;
    }

    /** @see WorkService#beginTransactionState() */
    public void beginTransactionState() throws WorkException {
        // Begins are not counted: after two begins, one commit or abort clears the flag.
        isTransactionActive = true;
    }

    /** @see WorkService#commitTransactionState() */
    public void commitTransactionState() throws WorkException {
        isTransactionActive = false;
    }

    /** @see WorkService#abortTransactionState() */
    public void abortTransactionState() throws WorkException {
        // Same effect as commit; only the flag changes.
        isTransactionActive = false;
    }

    /** @see WorkService#checkpoint() */
    public void checkpoint() throws WorkException {
        // no-op
    }

    /** @see WorkService#isTransactionActive() */
    public boolean isTransactionActive() {
        return isTransactionActive;
    }
}
