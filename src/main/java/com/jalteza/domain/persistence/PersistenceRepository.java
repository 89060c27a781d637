package com.jalteza.domain.persistence;

import com.jalteza.domain.dto.DTOFactory;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycle;
import com.jalteza.infrastructure.work.PersistenceWorkException;
import com.jalteza.infrastructure.work.WorkService;

import java.util.List;

/**
 * This interface defines the functional contract of all concrete implementations of the persistence
 * repository services. The type of persistence technology is dictated by the service registry.
 * 
 * The value in implementing this interface is that it allows for a standard set of processing
 * that can be reused across all implementer of the services without the need to constantly
 * debug or retest everything within the service.
 * 
 * Persistence repositories must be stopped and restarted in order to pick up any code changes that
 * may have occurred in the object graph codes associated with the repository.
 */
public interface PersistenceRepository
    extends ManagedLifeCycle {

    /**
     * Retrieve the name of the persistence repository. This value is often set through a properties
     * file associated with the implementing class and is used simply for debugging.
     * 
     * @return the name of the repository.
     */
    String getName();
    
    /**
     * Return the list of field descriptors used to describe the values that can be queried for
     * within this repository.
     * 
     * @return A List of FieldDescriptor instances.
     */
    List getFieldDescriptorList();

    /**
     * Retrieve the list of all instances of entity objects from the persistent cache, which
     * that implicitly or explicitly fill the role of the value object of the implementing
     * repository. Must throw exception if fetching any individual instance for whatever reason
     * causes an error.
     *
     * @return A list of domain objects, never null.
     */
    List find();

    /**
     * Retrieve the DTO corresponding to the identifier and answer any errors as a checked exception.
     *
     * @param id the identifier for which the DTO is required, never null.
     * @return the value for the DTO or null if not found for the id passed.
     */
    DataTransferObject findById(Identifier id);

    /**
     * Retrieve the number of records currently present in the database.
     * 
     * @return the number of records.
     */
    int getRecordCount();
    
    /**
     * The value if created or added with eager link operation will have an assigned identifier
     * on creation. If the eager link option is enabled then the value is flushed to disk when
     * this method call is made. Otherwise, it just schedules the object for insertion to the
     * database.
     *
     * @param newValue the value to create, never null.
     * @return the new value as persisted into the repository.
     * @throws PersistenceWorkException thrown if a problem occurs.
     */
    DataTransferObject createWithinUnitOfWorkCommit(DataTransferObject newValue)
        throws PersistenceWorkException;

    /**
     * The value if changed or modified with eager link operation will have its identifier reused.
     * If the eager link option is enabled then the value is flushed to disk when this method is
     * called. Otherwise, it just schedules the object for updating within the database.
     *
     * @param newValue the value to modify, never null.
     * @return the modified value.
     * @throws PersistenceWorkException thrown if a problem occurs.
     */
    DataTransferObject changeWithinUnitOfWorkCommit(DataTransferObject newValue)
        throws PersistenceWorkException;

    /**
     * Deletion by identifier means that the object for the identifier provided is marked for
     * deletion. If the eager link option is enabled then the object is marked as deleted within
     * the database when this method is called. Calling the method has the effect of calling the
     * delete on all aggregates and values of any identifier of the instance referenced by the
     * identifier passed.
     *
     * @param existingId the identifier of the object to delete, never null.
     * @throws PersistenceWorkException thrown if a problem occurs.
     */
    void deleteWithinUnitOfWorkCommit(Identifier existingId)
        throws PersistenceWorkException;

    /**
     * Deletion by value means that the object for the value provided is marked for deletion. If
     * the eager link option is enabled then the object is marked as deleted within the database
     * when this method is called. Calling the method has the effect of calling the delete on all
     * aggregates and values of the passed in object.
     *
     * @param existingValue an instance of a persistent object to delete, never null.
     * @throws PersistenceWorkException thrown if a problem occurs.
     */
    void deleteWithinUnitOfWorkCommit(DataTransferObject existingValue)
            throws PersistenceWorkException;

    /**
     * Retrieve the service layer object providing all persistence functionality. This method is
     * not designed for general use but for internal use by the UnitOfWorkImpl.
     *
     * @return the persistence service for this repository.
     */
    WorkService getPersistenceService();

    /**
     * Report the DTO factory class handled by this repository.
     *
     * @return the factory class, never null.
     */
    Class getDTOFactoryClass();

    /**
     * Set the factory for this repository.
     *
     * @param factory the DTO factory to associate with this repository, must not be null.
     */
    void setFactory(DTOFactory factory);

    /**
     * Report the DTO class handled by this repository.
     *
     * @return the DTO class, never null.
     */
    Class getDTOClass();

}
