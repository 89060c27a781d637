package com.jalteza.domain.persistence;

import com.jalteza.domain.persistence.query.Query;
import com.jalteza.domain.persistence.query.ResultSet;
import com.jalteza.infrastructure.work.WorkService;

import java.util.Collection;

/**
 * This interface describes the functionality that must be provided by concrete persistence service
 * providers. It contains the definitive list of all services that must be implemented and forms the
 * contract that the ServiceManager must advertise for all registered service providers within the
 * Persistence Layer of the NPE™ runtime.
 */
public interface PersistenceService
        extends WorkService {

    /**
     * Execute the SQL statement generated from the query model specified.
     *
     * @param queryDescriptor the query specification describing the query to execute, never null.
     * @return a ResultSet representing the results of the query execution, never null.
     */
    ResultSet executeQuery(Query queryDescriptor);

    /**
     * Disable the requirement for this unit of work to satisfy any constraints, referential or
     * otherwise, along with those defined in the data objects associated with the current unit
     * of work. Schema constraints are still subject to the rules. Once disabled, constraints
     * must be enabled via a subsequent call to enableConstraintVerification before any database
     * changes are committed.
     */
    void disableConstraintVerification();

    /**
     * Enable the requirement for this unit of work to satisfy any constraints imposed. After
     * enabling, the next commit or abort has the effect of deactivating the unit of work.
     */
    void enableConstraintVerification();

    /**
     * Register the repository for this persistence layer into the scope of this service. When the
     * service is stopped and started, the repositories are dropped and may need to be created and
     * registered again depending on the structure of the persistence layer classes.
     *
     * @param repository the repository to register.
     */
    void registerRepository(PersistenceRepository repository);

    /**
     * Retrieve the persistence repository for the DTO class. Important to note is that single
     * repositories exist for a single type only, not for a single state of a repository. Thus,
     * a type Customer will have one repository, but not one for customers loaded from the
     * database and another for customers loaded from memory, or a repository for customers of
     * a particular source and another for a different source. As is true with all managed life
     * cycle objects, this repository is immutable in nearly all respects.
     *
     * @param aDTOClass the DTO class whose repository is required.
     * @return the repository for persistent loading of the customer object, never null.
     */
    PersistenceRepository getRepository(Class aDTOClass);
    
    /**
     * Return a collection containing all the repositories registered with this persistence service.
     * Returns an empty collection if non are registered.
     *
     * @return A collection of all the repositories registered.
     */
    Collection getRepositories();
}
