package com.jalteza.domain.persistence;

import com.jalteza.domain.persistence.query.Query;
import com.jalteza.domain.persistence.query.ResultSet;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.work.UnitOfWorkException;

/**
 * This interface describes the public contract for all services interacting with the persistence
 * layer of the NextPage architecture. All read and write requests are routed via an implementation
 * of this interface. Implementations should assume that all registration takes place within the
 * scope of the default layer implementation. Once registered, all such implementations are
 * considered immutable.
 * 
 * All persistence operations should occur within the scope of a unit of work. A unit
 * of work implies the following:
 * 
 * 1. Any data in the database will be unaffected until after commit is called.
 * 2. Multiple changes to the same item will only result in the change to the database of the final
 *    item state.
 * 3. Once commit is successful, committed items become refreshed with the updated version and
 *    fingerprint, all added items become updated with their persistent identifier, and all deleted
 *    items become disposed. This also applies to all items that have been indirectly added through
 *    the addition of an eagerly persisted root.
 * 4. Once commit is unsuccessful, the only items changed are those added, which become deidentifed
 *    and thus orphaned, and deleted items which become resurrected.
 * 5. If items can be audited and are changed via a unit of work, the system time and source user
 *    id are committed regardless of whether the save of the changes to the item is successful.
 *
 * Miscellaneous:
 * 
 * 1. It is illegal to attempt to carry items from various DTO factories across multiple units of
 *    work. If this is attempted, an exception will be thrown during commit.
 */
public interface PersistenceContext extends Context {

    /**
     * Retrieve the registered service providing access via this layer.
     * 
     * @return the persistence service, never null.
     */
    PersistenceService getPersistenceService();

    /**
     * Indicate that a new unit of work has been opened. Only one unit of work can be open in any
     * single thread of execution. An exception to this rule is for testing purposes only where
     * the UnitOfWorkManager can be constructed to allow the opening of multiple units of work in
     * a single thread of execution for a single concrete implementation of the UnitOfWorkService
     * implementation.
     * 
     * @throws UnitOfWorkException thrown if an error occurs.
     */
    void beginUnitOfWork() throws UnitOfWorkException;

    /**
     * Indicate that the current unit of work is complete and that an attempt is to be made to flush
     * all changes within it to persistent storage. No further actions of any nature can be performed
     * against the current unit of work after this has been called.
     * 
     * @throws com.jalteza.infrastructure.work.UnitOfWorkException thrown if an error occurs.
     */
    void commitUnitOfWork() throws UnitOfWorkException;

    /**
     * Indicate that the current unit of work is canceled and that no attempt is to be made to flush
     * any changes within it to persistent storage. No further actions of any nature can be performed
     * against the current unit of work after this has been called.
     *
     * @throws com.jalteza.infrastructure.work.UnitOfWorkException thrown if an error occurs.
     */
    void abortUnitOfWork() throws UnitOfWorkException;

    /**
     * Report whether the unit of work (if any) current within the scope of this context is still
     * active. This would be the case when begin() has been called but the unit of work is neither
     * committed or aborted. A commit or an abort always deactivates the implied unit of work.
     *
     * @return true if a unit of work exists within this context and is active, otherwise false.
     */
    boolean isCurrentUnitOfWorkActive();

    /**
     * Execute the SQL statement generated from the query model specified.
     * 
     * @param queryDescriptor the query specification describing the query to execute, never null.
     * @return a ResultSet representing the results of the query execution, never null.
     */
    ResultSet executeQuery(Query queryDescriptor);

    /**
     * Disable or suspend constraint verification until either enable is called or the
     * current unit of work is committed.
     */
    void disableConstraintVerification();

    /**
     * Enable or unsuspend constraint verification. This call, along with a corresponding call to
     * disable, must bracket the attempt to commit to the database any changes made via this unit
     * of work.
     */
    void enableConstraintVerification();
}
