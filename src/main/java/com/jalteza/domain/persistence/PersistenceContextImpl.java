package com.jalteza.domain.persistence;

import com.jalteza.domain.persistence.query.Query;
import com.jalteza.domain.persistence.query.ResultSet;
import com.jalteza.infrastructure.context.ContextImpl;
import com.jalteza.infrastructure.layer.Layer;
import com.jalteza.infrastructure.work.UnitOfWork;
import com.jalteza.infrastructure.work.UnitOfWorkException;
import com.jalteza.infrastructure.work.UnitOfWorkManager;

/**
 * Primary functional interface into the business methods of the persistence layer and an anchor
 * point for the registry of services relating to persistence of data objects.
 */
public class PersistenceContextImpl
        extends ContextImpl
        implements PersistenceContext {

    /**
     * The persistence service is cached here in order to reduce the number of method calls into
     * the service registry.
     */
    private PersistenceService persistenceService;

    /**
     * The unit of work manager is cached here in order to reduce the number of method calls into
     * the service registry.
     */
    private UnitOfWorkManager unitOfWorkManager;


    public PersistenceContextImpl(Layer owningLayer) {
        super(owningLayer);
    }

    protected void doDispose() {
        // Clearing the caches makes any later getter go back to the service registry instead of
        // returning references held by the disposed context.
        this.persistenceService = null;
        this.unitOfWorkManager = null;
        super.doDispose();
    }

    /**
     * Retrieve the registered service providing access via this layer.
     *
     * @return the persistence service, never null.
     */
    public PersistenceService getPersistenceService() {

        // Only a service registered under the DatabasePersistenceService key is found here. A null
        // result is not cached, so every call repeats the lookup until a service is registered.
        if (this.persistenceService == null) {
            this.persistenceService =
                    (PersistenceService) this.getService(DatabasePersistenceService.class);
        }
        return this.persistenceService;
    }

    /**
     * Retrieved the unit of work service. This method is implemented in order to reduce the
     * number of method calls.
     * 
     * @return the unit of work service, or null if it is not registered.
     */
    public UnitOfWorkManager getUnitOfWorkManager() {

        // Works the same as the persistence service cache. When no manager is registered, this
        // returns null and the lookup is repeated on the next call.
        if (this.unitOfWorkManager == null) {
            this.unitOfWorkManager =
                    (UnitOfWorkManager) this.getService(UnitOfWorkManager.class);
        }
        return this.unitOfWorkManager;
    }

    public Class getRegistrationKey() {
        return PersistenceContext.class;
    }

    protected void doStop() {

        super.doStop();

        // Cleared after the superclass has stopped, so after a restart both getters fetch their
        // services from the registry again.
        this.persistenceService = null;
        this.unitOfWorkManager = null;
    }

    /**
     * Indicate that a new unit of work has been opened. Only one unit of work can be open in any
     * single thread of execution. An exception to this rule is for testing purposes only where
     * the UnitOfWorkManager can be constructed to allow the opening of multiple units of work in
     * a single thread of execution for a single concrete implementation of the UnitOfWorkService
     * implementation.
     *
     * @throws UnitOfWorkException thrown if an error occurs.
     */
    public void beginUnitOfWork()
            throws UnitOfWorkException {

        // If no UnitOfWorkManager is registered, getUnitOfWorkManager returns null and this line
        // throws NullPointerException.
        UnitOfWork newUnitOfWork = this.getUnitOfWorkManager().create();

        newUnitOfWork.begin();
    }

    /**
     * Indicate that the current unit of work is complete and that an attempt is to be made to flush
     * all changes within it to persistent storage. No further actions of any nature can be performed
     * against the current unit of work after this has been called.
     *
     * @throws com.jalteza.infrastructure.work.UnitOfWorkException thrown if an error occurs.
     */
    public void commitUnitOfWork()
            throws UnitOfWorkException {

        // currentUnitOfWork returns null when no unit of work is open. Committing without a prior
        // begin therefore throws NullPointerException, not UnitOfWorkException.
        this.getCurrentUnitOfWork().commit();
    }

    /**
     * Indicate that the current unit of work is canceled and that no attempt is to be made to flush
     * any changes within it to persistent storage. No further actions of any nature can be performed
     * against the current unit of work after this has been called.
     *
     * @throws com.jalteza.infrastructure.work.UnitOfWorkException thrown if an error occurs.
     */
    public void abortUnitOfWork()
            throws UnitOfWorkException {

        // As with commit, aborting with no open unit of work throws NullPointerException.
        this.getCurrentUnitOfWork().abort();
    }

    /**
     * Report whether the unit of work (if any) current within the scope of this context is still
     * active. This would be the case when begin() has been called but the unit of work is neither
     * committed or aborted. A commit or an abort always deactivates the implied unit of work.
     *
     * @return true if a unit of work exists within this context and is active, otherwise false.
     */
    public boolean isCurrentUnitOfWorkActive() {

        // for when this method is called while services are shutting down and thus
        // dereferenced.
        if (this.getUnitOfWorkManager() == null) {
            // This also covers the case where a manager was never registered, not only shutdown.
            return false;
        }
        return this.getUnitOfWorkManager().isCurrentUnitOfWorkActive();
    }

    /**
     * Execute the SQL statement generated from the query model specified.
     *
     * @param queryDescriptor the query specification describing the query to execute, never null.
     * @return a ResultSet representing the results of the query execution, never null.
     */
    public ResultSet executeQuery(Query queryDescriptor) {
        return this.getPersistenceService().executeQuery(queryDescriptor);
    }

    /**
     * Retrieve the current unit of work.
     *
     * @return the current unit of work, or null if none.
     */
    public UnitOfWork getCurrentUnitOfWork() {
        // Throws NullPointerException when no manager is registered, unlike
        // isCurrentUnitOfWorkActive, which returns false in that case.
        return this.getUnitOfWorkManager().currentUnitOfWork();
    }

    /**
     * Disable or suspend constraint verification until either enable is called or the
     * current unit of work is committed.
     */
    public void disableConstraintVerification() {

        // This class does not track whether verification is disabled. Callers must pair this with
        // enableConstraintVerification around the commit themselves.
        this.getPersistenceService().disableConstraintVerification();
    }

    /**
     * Enable or unsuspend constraint verification. This call, along with a corresponding call to
     * disable, must bracket the attempt to commit to the database any changes made via this unit
     * of work.
     */
    public void enableConstraintVerification() {

        this.getPersistenceService().enableConstraintVerification();
    }
}
