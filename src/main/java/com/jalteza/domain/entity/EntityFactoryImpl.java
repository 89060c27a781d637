package com.jalteza.domain.entity;

import com.jalteza.domain.dto.DTOFactory;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.event.EventBus;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycle;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.work.UnitOfWork;
import com.jalteza.infrastructure.work.UnitOfWorkManager;
import com.jalteza.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Implements the entity factory.
 */
public abstract class EntityFactoryImpl extends ManagedLifeCycleImpl
        implements EntityFactory, ManagedLifeCycle {

    /**
     * Logger for this class.
     */
    private static final Logger logger =
        Logger.getLogger(EntityFactoryImpl.class);

    /**
     * The context managing this factory's state.
     */
    private final EntityContext context;

    /**
     * Cache the package the entity is in.
     */
    private String entityPackageName;

    /**
     * Cache the unqualified name of the entity.
     */
    private String entityName;

    /**
     * Cache the repository of the entity.
     */
    private EntityRepository repository;

    /**
     * Cache the DTO factory of the entity.
     */
    private DTOFactory dtoFactory;

    /**
     * The unit of work manager, looked up on each access.
     */
    private UnitOfWorkManager unitOfWorkManager;

    /**
     * Constructor.
     */
    protected EntityFactoryImpl(final EntityContext context) {
        super();
        this.context = context;
    }

    protected EntityContext getContext() {
        assert context != null;
        return context;
    }

    public String getEntityName() {
        // Computed from getEntityClass on first use and cached after that.
        if (entityName == null) {
            entityName = ObjectUtils.getUnqualifiedClassName(getEntityClass());
        }
        assert entityName != null;
        return entityName;
    }

    public String getEntityPackageName() {
        if (entityPackageName == null) {
            entityPackageName = ObjectUtils.getPackageName(getEntityClass());
        }
        assert entityPackageName != null;
        return entityPackageName;
    }

    protected EntityRepository getRepository() {
        if (repository == null) {
            repository = (EntityRepository) context
                                    .getService(getRepositoryClass());
        }
        return repository;
    }

    public String getEntityIdFieldName() {
        return "id";
    }

    public List getFieldDescriptorList() {
        return getRepository().getFieldDescriptorList();
    }

    protected EventBus getEventBus() {
        return context.getEventBus();
    }

    public DTOFactory getDTOFactory() {
        if (dtoFactory == null) {
            dtoFactory = (DTOFactory) context
                                    .getService(getDTOFactoryClass());
        }
        return dtoFactory;
    }

    /**
     * Returns the entity already known to the active unit of work for the
     * DTO's id, or creates a new persistent entity around the DTO.
     */
    public Entity wrap(
                final DataTransferObject dto) {
        // A null DTO gives null, not an empty entity.
        if (dto == null) {
            return null;
        }
        Entity entity = null;

        // Only an active unit of work is searched, so the same DTO id gives back the same entity
        // within it. Otherwise a new entity is always built.
        if (getUnitOfWorkManager().isCurrentUnitOfWorkActive()) {
            entity = (Entity) currentUnitOfWork().find(dto.getId());
        }

        if (entity == null) {
            // The persistent flag is true, so the EntityImpl constructor does not register the
            // entity as created.
            entity = create(dto, true);
        }

        return entity;
    }

    protected UnitOfWork currentUnitOfWork() {
        return getUnitOfWorkManager().currentUnitOfWork();
    }

    protected UnitOfWorkManager getUnitOfWorkManager() {
        // The manager is fetched from the context on every call. The field only keeps the most
        // recent result.
        unitOfWorkManager = (UnitOfWorkManager) getContext()
                                .getService(UnitOfWorkManager.class);
        assert unitOfWorkManager != null;
        return unitOfWorkManager;
    }

    public List wrap(
                final List dtos) {
        assert dtos != null;
        final List entities = new ArrayList(dtos.size());
        for (final Iterator iterator = dtos.iterator(); iterator.hasNext();) {
            final DataTransferObject dto = (DataTransferObject) iterator.next();
            assert dto != null;
            // Same rule as the single-DTO wrap: an entity already known to the active unit of
            // work is reused, otherwise a new persistent entity is built.
            final Entity entity = wrap(dto);
            entities.add(entity);
        }
        return entities;
    }

    public DataTransferObject unwrap(
                final Entity entity) {
        if (entity == null) {
            return null;
        }
        // Returns a copy of the current DTO, which is the modified one if the entity has changes.
        return ((EntityImpl) entity).getDTOCopy();
    }

    public List unwrap(
                final List entities) {
        assert entities != null;
        final List dtos = new ArrayList(entities.size());
        for (final Iterator iterator = entities.iterator(); iterator.hasNext();) {
            final Entity entity = (Entity) iterator.next();
            assert entity != null;
            // Same rule as the single-entity unwrap, but null entries are not accepted here.
            final DataTransferObject dto = ((EntityImpl) entity)
                    .getDTOCopy();
            dtos.add(dto);
        }
        return dtos;
    }
}
