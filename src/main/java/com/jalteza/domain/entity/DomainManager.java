package com.jalteza.domain.entity;

/**
 * Provides a single manager from which factories and repositories for an
 * entity domain can be accessed. It can be thought of as being one level of abstraction up from
 * factory and repository, which work with entity domains.
 * <p>
 * A domain manager will typically hold on to a context and access the services required to access
 * the entity data, support the behavioral methods of an entity, and access entity data outside of
 * the entity pertinent to the domain it serves. 
 */
public interface DomainManager 
{
    /**
     * Return this manager's entity's class.
     * @return Entity class.
     */
    public abstract Class getEntityClass();
    
    /**
     * Get the factory by which entities of this manager's type can be created.
     * @return Entity factory
     */
    public abstract EntityFactory getEntityFactory();

    /**
     * Get the repository by which entities of this manager's type can be fetched.
     * @return Entity repository 
     */
    public abstract EntityRepository getEntityRepository();
}
