/*
 * Keeps two registries, one of entity repositories and one of entity factories, which doStart
 * fills from the layer's services. Each repository is stored under up to eight class keys and its
 * factory under up to six, so a caller can find either one from the entity class, the DTO class, a
 * factory or repository class, or the concrete class of a DTO instance. Both maps are cleared in
 * doStop and doDispose, so lookups only succeed between start and stop. The unit-of-work manager
 * is fetched lazily and cached. The constraint-verification switches delegate to the persistence
 * context and log any failure.
 */
package com.jalteza.domain.entity;

import com.jalteza.domain.dto.DTOContext;
import com.jalteza.domain.dto.DTOFactory;
import com.jalteza.domain.dto.DTORepository;
import com.jalteza.domain.persistence.PersistenceContext;
import com.jalteza.infrastructure.context.ContextImpl;
import com.jalteza.infrastructure.layer.Layer;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycle;
import com.jalteza.infrastructure.work.UnitOfWork;
import com.jalteza.infrastructure.work.UnitOfWorkManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class EntityContextImpl extends ContextImpl implements EntityContext {

    /**
     * The log4j logger used for logging within this class.
     */
    private final static Logger logger = Logger.getLogger(EntityContextImpl.class);  

    //##################################################
    //# instance variables
    //##################################################
    private final Map repositories;

    //### Entity factories by key ###
    private final Map factories;

    //##################################################
    //# instance variables
    //##################################################
    private UnitOfWorkManager unitOfWorkManager;

    //##################################################
    //# constructor
    //##################################################
    public EntityContextImpl(Layer owningLayer) {
        // These are initial sizes only, and the maps grow as needed. For example, twelve
        // repositories with eight distinct keys each would need 96 entries.
        super(owningLayer);
        
        //### Create the repository registry ###
        repositories = new HashMap(120);
        
        //### Create the entity factory registry ###
        factories = new HashMap(90);
    }

    //##################################################
    //# doDispose
    //##################################################
    protected void doDispose() {
        // Drops the registries and the cached manager before the parent dispose runs, so a
        // disposed context keeps no references to services.
        repositories.clear();
        factories.clear();
        unitOfWorkManager = null;
        super.doDispose();
    }

    //##################################################
    //# getRegistrationKey
    //##################################################
    public Class getRegistrationKey() {
        // Returns the interface rather than this class, so the context is keyed by EntityContext.
        return EntityContext.class;
    }

    //##################################################
    //# getFactories
    //##################################################
    public Collection getFactories() {
        // A factory is stored under up to six keys, so the HashSet removes duplicates. The order
        // of the result is not fixed.
        Collection results = new ArrayList();
        results.addAll(new HashSet(factories.values()));
        return results;
    }

    //##################################################
    //# getPersistenceContext
    //##################################################
    public PersistenceContext getPersistenceContext() {
        // The context is looked up on every call and is not cached, unlike the unit-of-work
        // manager.
        return (PersistenceContext)getContext(PersistenceContext.class);
    }

    //##################################################
    //# doStart
    //##################################################
    protected void doStart() {
        // The parent start runs before the registries are filled.
        super.doStart();

        //### DTO context ###
        DTOContext dtoContext =
            (DTOContext)getContext(DTOContext.class);

        //### Populate repositories ###
        Collection services =
            getServices();
        Iterator iterator =
            services.iterator();
        while (iterator.hasNext()) {
            Object o = iterator.next();
            // Only EntityRepository services are indexed, and all other services are skipped. A
            // factory enters the registry only through its repository.
            if (o instanceof EntityRepository) {

                //### get the repository and factory ###
                EntityRepository repository =
                    (EntityRepository)o;
                EntityFactory factory =
                    repository.getFactory();

                //### Get the DTO repository and factory ###
                DTORepository dtoRepository =
                    dtoContext.getRepository(
                        repository.getDTORepositoryClass());
                DTOFactory dtoFactory =
                    dtoRepository.getFactory();

                //### Get class for a DataTransferObject ###
                Class dtoImplClass =
                    dtoFactory.create().getClass();

                //### Register the repository ###
                repositories.put(
                    ((ManagedLifeCycle)repository).getRegistrationKey(),
                    repository);
                repositories.put(
                    repository.getClass(),
                    repository);
                repositories.put(
                    repository.getEntityClass(),
                    repository);
                repositories.put(
                    repository.getFactoryClass(),
                    repository);
                repositories.put(
                    dtoRepository.getClass(),
                    repository);
                repositories.put(
                    dtoRepository.getDTOClass(),
                    repository);
                repositories.put(
                    dtoRepository.getFactoryClass(),
                    repository);
                repositories.put(
                    dtoImplClass,
                    repository);

                //### Register the factory ###
                factories.put(
                    ((ManagedLifeCycle)factory).getRegistrationKey(),
                    factory);
                factories.put(
                    factory.getClass(),
                    factory);
                factories.put(
                    factory.getEntityClass(),
                    factory);
                factories.put(
                    dtoFactory.getClass(),
                    factory);
                factories.put(
                    dtoFactory.getDTOClass(),
                    factory);
                factories.put(
                    dtoImplClass,
                    factory);

            }
        }

    }

    //##################################################
    //# doStop
    //##################################################
    protected void doStop() {
        // The registries are cleared after the parent stop, and a later start fills them again
        // from the services.
        super.doStop();
        repositories.clear();
        factories.clear();
    }

    //##################################################
    //# getFactory
    //##################################################
    public EntityFactory getFactory(Class key) {
        // The asserts only run when assertions are enabled. Without them, a null or unknown key
        // yields null, because HashMap.get returns null for a missing key.
        assert (key != null) :
            new StringBuffer("Key cannot be null: ")
            .append(key)
            .append(" (")
            .append(getLogString())
            .append(")")
            .toString();
        EntityFactory factory =
            (EntityFactory)factories.get(key);
        assert (factory != null) :
            new StringBuffer("Request for missing factory: ")
            .append(key)
            .append(" (")
            .append(getLogString())
            .append(")")
            .toString();
        return factory;
    }

    //##################################################
    //# getRepository
    //##################################################
    public EntityRepository getRepository(Class key) {
        assert (key != null) :
            new StringBuffer("Key cannot be null: ")
            .append(key)
            .append(" (")
            .append(getLogString())
            .append(")")
            .toString();
        EntityRepository repository =
            (EntityRepository)repositories.get(key);
        // With assertions disabled, a missing repository is returned to the caller as null instead
        // of failing here.
        assert (repository != null) :
            new StringBuffer("Request for missing repository: ")
            .append(key)
            .append(" (")
            .append(getLogString())
            .append(")")
            .toString();
        return repository;
    }

    //##################################################
    //# getRepositories
    //##################################################
    public List getRepositories() {
        // A repository appears under several keys, so the values pass through a HashSet to remove
        // duplicates, as in getFactories. The order of the returned list is not fixed.
        return new LinkedList(new HashSet(repositories.values()));
    }

    //##################################################
    //# getUnitOfWorkManager
    //##################################################
    public UnitOfWorkManager getUnitOfWorkManager() {
        // The manager is fetched on first use and kept until dispose. A null result is not cached,
        // so the lookup repeats on the next call.
        if (unitOfWorkManager == null) {
            unitOfWorkManager =
                (UnitOfWorkManager)getService(
                    UnitOfWorkManager.class);
        }
        return unitOfWorkManager;
    }

    //##################################################
    //# currentUnitOfWork
    //##################################################
    public UnitOfWork currentUnitOfWork() {
        return getUnitOfWorkManager().currentUnitOfWork();
    }

    //##################################################
    //# isCurrentUnitOfWorkActive
    //##################################################
    public boolean isCurrentUnitOfWorkActive() {
        return getUnitOfWorkManager().isCurrentUnitOfWorkActive();
    }

    //##################################################
    //# disableConstraintVerification
    //##################################################
    public void disableConstraintVerification() {
        // Any exception, including a NullPointerException when no persistence context is found, is
        // logged and swallowed. The caller is not told whether verification changed.
        try {
            ((PersistenceContext)getContext(PersistenceContext.class)).disableConstraintVerification();
        }
        catch (Exception e) {
            logger.error("Failed attempt to disable contraint verification", e);
        }
    }

    //##################################################
    //# enableConstraintVerification
    //##################################################
    public void enableConstraintVerification() {
        // This behaves like disableConstraintVerification: a failure is only logged.
        try {
            ((PersistenceContext)getContext(PersistenceContext.class)).enableConstraintVerification();
        }
        catch (Exception e) {
            logger.error("Failed attempt to enable contraint verification", e);
        }
    }

}
