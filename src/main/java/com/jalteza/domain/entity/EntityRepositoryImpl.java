/*
 * Abstract base for an entity repository that sits over a DTO repository: reads and cache controls
 * are handed to the DTO repository, and the DTOs it returns are turned into entities by the entity
 * factory. The factory, DTO repository, event bus and persistence service are looked up from the
 * entity context on first use and kept in fields, so the context given to the constructor must be
 * usable before any of these calls. The unit-of-work commit callbacks unwrap each entity to its
 * DTO before passing it down. The workable callbacks fire an entity event and then a
 * repository-modified event, whose concrete forms subclasses supply.
 */
package com.jalteza.domain.entity;

import com.jalteza.domain.dto.DTORepository;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.event.EventBus;
import com.jalteza.infrastructure.event.EventConsumer;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.profile.TimeProfileLog;
import com.jalteza.infrastructure.profile.TimeProfileLogFactory;
import com.jalteza.infrastructure.work.PersistenceWorkException;
import com.jalteza.infrastructure.work.UnitOfWork;
import com.jalteza.infrastructure.work.UnitOfWorkManager;
import com.jalteza.infrastructure.work.WorkService;
import com.jalteza.infrastructure.work.Workable;
import com.jalteza.util.CompositeException;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * The classes returned by getFactoryClass and getDTORepositoryClass are the keys used to look up
 * the factory and the DTO repository in the context.
 */
public abstract class EntityRepositoryImpl extends ManagedLifeCycleImpl implements EntityRepository, EventConsumer {

    /** logging */
    private static final Logger logger = Logger.getLogger(EntityRepositoryImpl.class);
    /**
     * Shared by all instances; each timed method brackets its work with beginTimingSample and
     * logTimingSample, logging its result or argument as the sample value.
     */
    private static final TimeProfileLog timeProfileLogger = TimeProfileLogFactory.getLog(EntityRepositoryImpl.class);

    /** context */
    private EntityContext context;

    /** factory */
    private EntityFactory factory;

    /** repository */
    private DTORepository dtoRepository;

    /** variable state */
    private String entityName;

    /** event bus */
    private EventBus eventBus;

    /** persistence service */
    private WorkService persistenceService;

    /** unit of work manager */
    private UnitOfWorkManager unitOfWorkManager;

    protected EntityRepositoryImpl(EntityContext context) {
        // The context is not checked here; getContext asserts it is non-null, while the lazy
        // getters for the factory, event bus and DTO repository read the field directly.
        this.context = context;
    }

    protected EntityContext getContext() {
        assert this.context != null;
        return context;
    }

    /**
     * Return the name of the Entity Type at runtime.
     *
     * @return The name of the Entity Type
     */
    public String getEntityName() {
        if (this.entityName == null) {
            // Resolved through getFactory once and then kept, so every later call returns the same
            // name without asking the factory again.
            this.entityName = getFactory().getEntityName();
        }
        return this.entityName;
    }

    /**
     * Return the entity factory, looking it up from the context on first use.
     * @return the entity factory
     */
    public EntityFactory getFactory() {
        if (this.factory == null) {
            // The cast throws ClassCastException if the service registered under getFactoryClass()
            // is not an EntityFactory.
            this.factory = (EntityFactory)context.getService(getFactoryClass());
        }
        return this.factory;
    }

    /**
     * All cache controls here delegate to the DTO repository, so any caching lives there rather
     * than in this class.
     */
    public void enableCache() {
        getDTORepository().enableCache();
    }

    public void disableCache() {
        getDTORepository().disableCache();
    }

    public int getCachableCount() {
        return getDTORepository().getCachableCount();
    }

    public int getInitialCacheCapacity() {
        return getDTORepository().getInitialCacheCapacity();
    }

    public void flushCache() {
        getDTORepository().flushCache();
    }

    public boolean isCacheEmpty() {
        return getDTORepository().isCacheEmpty();
    }

    public List find() {
        // Assertions only run when enabled, so without them a non-operational repository is not
        // rejected here.
        assert isOperational();
        long beginTimestamp = timeProfileLogger.beginTimingSample();
        // Every DTO returned by the DTO repository is wrapped by the factory into an entity before
        // the list is returned and logged.
        List results = wrap(getDTORepository().find());
        timeProfileLogger.logTimingSample(beginTimestamp, null, results);
        return results;
    }

    public Entity findById(Identifier id) {
        assert id != null;
        assert isOperational();
        long beginTimestamp = timeProfileLogger.beginTimingSample();
        Entity entity = null;
        // prefer the instance held by the active unit of work
        if (getUnitOfWorkManager().isCurrentUnitOfWorkActive()) {
            entity = (Entity)currentUnitOfWork().find(id);
        }
        // The DTO repository is used when no unit of work is active or the active one holds
        // nothing for this id. For example, an entity already in the current unit of work comes
        // back as that same instance, while any other id is read as a DTO and wrapped anew.
        if (entity == null) {
            entity = wrap(getDTORepository().findById(id));
        }
        timeProfileLogger.logTimingSample(beginTimestamp, null, entity);
        return entity;
    }

    protected UnitOfWork currentUnitOfWork() {
        return getUnitOfWorkManager().currentUnitOfWork();
    }

    protected UnitOfWorkManager getUnitOfWorkManager() {
        // Fetched from the context on every call and stored in the field, rather than only on
        // first use like the other services.
        this.unitOfWorkManager =
            (UnitOfWorkManager)getContext().getService(UnitOfWorkManager.class);
        assert this.unitOfWorkManager != null;
        return this.unitOfWorkManager;
    }

    /**
     * @return field descriptor list
     */
    public List getFieldDescriptorList() {
        return getDTORepository().getFieldDescriptorList();
    }

    public int getRecordCount() {
        assert isOperational();
        return getDTORepository().getRecordCount();
    }

    /**
     * Return the context's event bus
     *
     * @return The event bus
     */
    protected EventBus getEventBus() {
        if (this.eventBus == null) {
            this.eventBus = this.context.getEventBus();
        }
        return this.eventBus;
    }

    /**
     * Return this repository's DTORepository, looking it up on first use.
     * @return the DTO repository
     */
    protected DTORepository getDTORepository() {
        if (this.dtoRepository == null) {
            // Once set, every delegating method in this class, including getPersistenceService,
            // works through this same instance.
            this.dtoRepository = (DTORepository)this.context.getService(getDTORepositoryClass());
        }
        return this.dtoRepository;
    }

    /**
     * Return the persistence service
     *
     * @return The persistence service
     */
    public WorkService getPersistenceService() {
        if (this.persistenceService == null) {
            // Taken from the DTO repository, so the first call also triggers the DTO repository
            // lookup.
            this.persistenceService = getDTORepository().getPersistenceService();
        }
        return this.persistenceService;
    }

    public boolean isMyDomain(Entity entity) {
        // The entity's runtime class is checked, so an instance of any subclass of the Entity Type
        // also counts; a null entity throws NullPointerException.
        return isMyDomain(entity.getClass());
    }

    /**
     * Whether the given class belongs to this repository's Entity Type
     *
     * @param entityClass
     * @return true if the class is the Entity Type or a subtype of it
     */
    public boolean isMyDomain(Class entityClass) {
        return getEntityClass().isAssignableFrom(entityClass);
    }

    public Class getEntityClass() {
        return getFactory().getEntityClass();
    }

    public Entity wrap(DataTransferObject dto) {
        return getFactory().wrap(dto);
    }

    public List wrap(List dtos) {
        return getFactory().wrap(dtos);
    }

    public Workable changeWithinUnitOfWorkCommit(Workable workable)
            throws PersistenceWorkException {
        assert workable != null;
        long beginTimestamp = timeProfileLogger.beginTimingSample();
        getDTORepository().changeWithinUnitOfWorkCommit(
                ((EntityImpl) workable).getDTO());
        timeProfileLogger.logTimingSample(beginTimestamp, null, workable);
        return workable;
    }

    public Workable createWithinUnitOfWorkCommit(Workable workable)
            throws PersistenceWorkException {
        assert workable != null;
        long beginTimestamp = timeProfileLogger.beginTimingSample();
        getDTORepository().createWithinUnitOfWorkCommit(
                ((EntityImpl) workable).getDTO());
        timeProfileLogger.logTimingSample(beginTimestamp, null, workable);
        return workable;
    }

    public void deleteWithinUnitOfWorkCommit(Workable workable)
            throws PersistenceWorkException {
        assert workable != null;
        long beginTimestamp = timeProfileLogger.beginTimingSample();
        getDTORepository().deleteWithinUnitOfWorkCommit(
                ((EntityImpl) workable).getDTO());
        timeProfileLogger.logTimingSample(beginTimestamp, null, workable);
    }

    public void deleteWithinUnitOfWorkCommit(Identifier id)
            throws PersistenceWorkException {
        assert id != null;
        long beginTimestamp = timeProfileLogger.beginTimingSample();
        // Deletes by identifier alone, without a loaded entity; the id is logged as the timing
        // sample value.
        getDTORepository().deleteWithinUnitOfWorkCommit(id);
        timeProfileLogger.logTimingSample(beginTimestamp, null, id);
    }

    public void enterPostChangedState(Workable workable) {
        assert workable != null;
        // Each post-state method hands the entity's DTO to the DTO repository's matching
        // post-state method, with the same EntityImpl cast as the commit callbacks.
        getDTORepository().enterPostChangedState(((EntityImpl) workable).getDTO());
    }

    public void enterPostCreatedState(Workable workable) {
        assert workable != null;
        getDTORepository().enterPostCreatedState(((EntityImpl) workable).getDTO());
    }

    public void enterPostDeletedState(Workable workable) {
        assert workable != null;
        getDTORepository().enterPostDeletedState(((EntityImpl) workable).getDTO());
    }

    /**
     * Handle creation by firing the entity created event, then the
     * repository modified event.
     *
     * @param workable
     */
    public void workableCreated(Workable workable) {
        fireEntityCreatedEvent(workable);
        // A CompositeException from the repository event is logged and swallowed, so the entity
        // event already fired stands and the caller sees no failure; an unchecked exception from
        // either fire method still propagates.
        try {
            fireRepositoryModifiedEvent(workable);
        } catch (CompositeException e) {
            logger.error("unable to dispatch repository event",e);
        }
    }

    /**
     * Handle a change by firing the entity changed event, then the
     * repository modified event.
     *
     * @param workable
     */
    public void workableChanged(Workable workable) {
        fireEntityChangedEvent(workable);
        try {
            // Handled as in workableCreated: a failure of the repository event is only logged.
            fireRepositoryModifiedEvent(workable);
        } catch (CompositeException e) {
            logger.error("unable to dispatch repository event",e);
        }
    }

    /**
     * Handle a deletion by firing the entity deleted event, then the
     * repository modified event.
     *
     * @param workable
     */
    public void workableDeleted(Workable workable) {
        fireEntityDeletedEvent(workable);
        try {
            // Handled as in workableCreated: a failure of the repository event is only logged.
            fireRepositoryModifiedEvent(workable);
        } catch (CompositeException e) {
            logger.error("unable to dispatch repository event", e);
        }
    }

    protected abstract void fireEntityCreatedEvent(Workable workable);

    protected abstract void fireEntityChangedEvent(Workable workable);

    protected abstract void fireEntityDeletedEvent(Workable workable);

    /**
     * The only fire method allowed to throw CompositeException, which each of the three workable
     * callbacks catches.
     */
    protected abstract void fireRepositoryModifiedEvent(Workable workable) throws CompositeException;

    protected EntityRepository getRelatedRepository(Class repositoryClass) {
        // Looks up another repository in the same context by its class; the cast throws
        // ClassCastException if that service is not an EntityRepository.
        return (EntityRepository)getContext().getService(repositoryClass);
    }
}
