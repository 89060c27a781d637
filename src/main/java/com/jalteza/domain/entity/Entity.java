package com.jalteza.domain.entity;

import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.work.UnitOfWorkException;
import com.jalteza.infrastructure.work.Workable;

/**
 * A work-tracked domain object with an identifier, a persistent flag and a changed flag. It also
 * links to the factory and repository classes that produce it. Edits arrive as a whole DTO through
 * setModifiedDTO, and deletion is requested through registerForDelete. refetch returns a fresh
 * instance rather than this one, and copy is typed as Object.
 */
public interface Entity extends Workable
{
    /**
     * Gets the id.
     *
     * @return the id
     */
    public Identifier getId();

    /**
     * Is the entity persistent?
     */
    public boolean isPersistent();
    
    /**
     * True if this entity has changed.
     */
    public boolean isChanged();
    
    /**
     * Set the modified DTO.
     * @param dto DTO to be applied to the entity.
     * @throws UnitOfWorkException if the DTO cannot be applied
     */
    public void setModifiedDTO(DataTransferObject dto) throws UnitOfWorkException;

    /**
     * Register this entity for deletion.
     */
    public void registerForDelete();

    /**
     * Return the original hash code for the entity.
     */
    public int originalHashCode();

    /**
     * Get the factory by which this entity is constructed.
     * @return Entity factory.
     */
    public EntityFactory getFactory();

    /**
     * Get the repository from which this entity is fetched.
     * @return repository.
     */
    public EntityRepository getRepository();
    
    /**
     * Return a logging string for the entity.
     * @return Logging string
     */
    public String getLogString();

    /**
     * Return a fresh instance of the entity.
     * @return The refetched entity
     */
    public Entity refetch();
        
    /**
     * Create a copy of this entity.
     * @return Copied entity
     */
    public Object copy();
    
    /**
     * Return the factory class for this type.
     * @return Entity's factory class
     */
    public Class getFactoryClass();
    
    /**
     * Return the repository class for this type.
     * @return Entity's repository class
     */
    public Class getRepositoryClass();
}
