package com.jalteza.domain.entity;

import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.work.WorkableRepository;

import java.util.List;

/**
 * Interface for a domain repository.
 */
public interface EntityRepository
        extends WorkableRepository {

    /**
     * Find all entities in the persistent store.
     *
     * @return Returns a List of entities.
     */
    List find();

    /**
     * Find a single entity in the persistent store by id.
     *
     * @param id The id of the entity.
     */
    Entity findById(Identifier id);

    /**
     * Obtain a read only record count.
     */
    public int getRecordCount();

    /**
     * Test if this is the repository for the entity.
     *
     * @param entity The entity instance to test.
     * @return Returns true if the entity instance represents the domain,
     *         otherwise false.
     */
    public boolean isMyDomain(final Entity entity);

    /**
     * Test if this is the repository for the entity class.
     *
     * @param entityClass The entity class to test.
     * @return Returns true if the entity class represents the domain,
     *         otherwise false.
     */
    public boolean isMyDomain(final Class entityClass);

    /**
     * Obtain the entity class managed by this repository instance.
     *
     * @return Returns the entity class managed by the repository instance.
     */
    public Class getEntityClass();

    /**
     * Obtain the repository's DTO repository class.
     *
     * @return Returns the DTO repository class.
     */
    public Class getDTORepositoryClass();

    /**
     * Obtain the factory instance that generates this repository's entity.
     *
     * @return Returns a EntityFactory object.
     */
    public EntityFactory getFactory();

    /**
     * Obtain the factory class that is used to create this repository's entity.
     *
     * @return Returns the EntityFactory class object that is used to create
     *         objects the domain entity objects managed by this repository.
     */
    public Class getFactoryClass();

    /**
     * Obtain the list of field descriptors for accessing fields in the factory.
     *
     * @return Returns a list of field descriptor objects.
     */
    public List getFieldDescriptorList();
}
