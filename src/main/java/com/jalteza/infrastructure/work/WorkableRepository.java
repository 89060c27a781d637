package com.jalteza.infrastructure.work;

import com.jalteza.infrastructure.cache.CacheManager;
import com.jalteza.infrastructure.identifier.Identifier;

/**
 * Writes workables to storage during a UnitOfWork commit and receives their state transitions and
 * post-phase callbacks. The create, change and delete writes are meant to run only inside an
 * executing commit, and each reports failure as PersistenceWorkException. The transition and
 * post-phase methods declare no checked exception. As a CacheManager, it also manages the cache of
 * workables.
 */
public interface WorkableRepository extends CacheManager {
    
    //~ Methods ........................................................................................................

    /** Persist an instance WITHIN an executed UnitOfWork commit.
     *  @return The Workable created.
     *  @throws PersistenceWorkException If an error occurs during the operation. */
    public Workable createWithinUnitOfWorkCommit( Workable work ) throws PersistenceWorkException;

    /** Persist a change to an instance WITHIN an executed UnitOfWork commit.
     *  @return The Workable changed.
     *  @throws PersistenceWorkException If an error occurs during the operation. */
    public Workable changeWithinUnitOfWorkCommit( Workable work ) throws PersistenceWorkException;

    /** Persist a deleted instance WITHIN an executed UnitOfWork commit.
     *  @throws PersistenceWorkException If an error occurs during the operation. */
    public void deleteWithinUnitOfWorkCommit( Workable work ) throws PersistenceWorkException;

    /** Persist a deleted instance, given by its identifier, WITHIN an executed UnitOfWork commit.
     *  @throws PersistenceWorkException If an error occurs during the operation. */
    public void deleteWithinUnitOfWorkCommit( Identifier id ) throws PersistenceWorkException;

    /** Posts a created state transition. */
    public void workableCreated( Workable work );

    /** Posts a changed state transition. */
    public void workableChanged( Workable work );

    /** Posts a deleted state transition. */
    public void workableDeleted( Workable work );

    /** Called by operation that is encapsulated by a UnitOfWork, during the UOW post-created phase. */
    public void enterPostCreatedState( Workable work );

    /** Called by operation that is encapsulated by a UnitOfWork, during the UOW post-changed phase. */
    public void enterPostChangedState( Workable work );

    /** Called by operation that is encapsulated by a UnitOfWork, during the UOW post-deleted phase. */
    public void enterPostDeletedState( Workable work );

    /** @return The persistence <CODE>WorkService</CODE>. */
    public WorkService getPersistenceService();
}
