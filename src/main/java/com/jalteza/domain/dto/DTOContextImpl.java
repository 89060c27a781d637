package com.jalteza.domain.dto;

import com.jalteza.domain.persistence.PersistenceContext;
import com.jalteza.infrastructure.context.ContextImpl;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.layer.Layer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A standard implementation of the DTOContext interface.
 * 
 */
public class DTOContextImpl extends ContextImpl implements DTOContext {

	/*
	 * Static members
	 */

	private final static Logger logger = Logger.getLogger(
		DTOContextImpl.dtoContextImplClass==null ? (DTOContextImpl.dtoContextImplClass=loadClass("com.jalteza.domain.dto.DTOContextImpl")) : DTOContextImpl.dtoContextImplClass
	);

	/*
	 * Members
	 */

	private final Map repositories = new HashMap(90);
	/**
	 * 90 is only a starting capacity. Each repository adds up to five keys here and four in
	 * factories, so the client layer's 11 repositories give at most 55 and 44 entries.
	 */
	private final Map factories = new HashMap(90);

	/*
	 * Constructors
	 */

	/**
	 * Constructor receives its owning layer.
	 */
	public DTOContextImpl(Layer layer) {
		super(layer);
	}

	/*
	 * Overridden methods
	 */

	/**
	 * Disposes of resources, clearing the registered repositories and
	 * factories.
	 */
	protected void doDispose() {
		repositories.clear();
		factories.clear();
		super.doDispose();
	}

	/*
	 * Public methods
	 */

	public PersistenceContext getPersistenceContext() {
		return (PersistenceContext)getContext(
			persistenceContextClass==null ? (persistenceContextClass=loadClass("com.jalteza.domain.persistence.PersistenceContext")) : persistenceContextClass
		);
	}

	public DTOFactory getFactory(Class dtoClass) {
		assert dtoClass!=null : "Key cannot be null: "+dtoClass+" ("+getLogString()+")";
		// The maps are filled only in doStart and cleared in doStop and doDispose, so lookups
		// before start or after stop miss. With assertions disabled a miss returns null instead of
		// failing.
		final DTOFactory factory = (DTOFactory)factories.get(dtoClass);
		assert factory!=null : "Request for missing factory: "+dtoClass+" ("+getLogString()+")";
		return factory;
	}

	public DTORepository getRepository(Class dtoClass) {
		assert dtoClass!=null : "Key cannot be null: "+dtoClass+" ("+getLogString()+")";
		final DTORepository repository = (DTORepository)repositories.get(dtoClass);
		assert repository!=null : "Request for missing repository: "+dtoClass+" ("+getLogString()+")";
		return repository;
	}

	/*
	 * Abstract methods implementation
	 */

	/**
	 * Gets the registration key to be used to register this
	 * Context in its Layer.
	 */
	public Class getRegistrationKey() {
		return dtoContextClass==null ? (dtoContextClass=loadClass("com.jalteza.domain.dto.DTOContext")) : dtoContextClass;
	}

	/**
	 * Stops self. This method models the lifecycle method stop.
	 */
	protected void doStop() {
		// Clearing on stop lets a later doStart rebuild both maps from the current services.
		repositories.clear();
		factories.clear();
		super.doStop();
	}

	/*
	 * Initializable interface implementation
	 */

	/**
	 * Initializes self and registers each repository's factory with
	 * the persistence context.
	 */
	protected void doInitialize(String logstring) {
		// The persistence context must be reachable here. Each repository's factory is handed to
		// it under the repository's factory class, before this context's own maps are filled at
		// start.
		super.doInitialize(logstring);
		final PersistenceContext pc = (PersistenceContext)getContext(
			persistenceContextClass==null ? (persistenceContextClass=loadClass("com.jalteza.domain.persistence.PersistenceContext")) : persistenceContextClass
		);
		final Collection services = getServices();
		for(Iterator i = services.iterator(); i.hasNext();) {
			final Object service = i.next();
			if(service instanceof DTORepository) {
				DTORepository repository = (DTORepository)service;
				DTOFactory factory = repository.getFactory();
				pc.put(repository.getFactoryClass(), factory);
			}
		}
	}

	/*
	 * Startable interface implementation
	 */

	/**
	 * Starts self. This method models the lifecycle method start.
	 */
	protected void doStart() {
		super.doStart();
		final Collection services = getServices();
		for(Iterator i = services.iterator(); i.hasNext();) {
			final Object service = i.next();
			if(service instanceof DTORepository) {
				final DTORepository repository =  (DTORepository)service;
				final DTOFactory factory = repository.getFactory();
				final Class factoryClass = factory.getClass();
				final Class repositoryClass = repository.getClass();
				// One DTO is created per repository, only to learn its concrete class; the
				// instance is then dropped.
				final DataTransferObject dto = factory.create();
				final Class dtoImplClass = dto.getClass();

				// Repository keys
				repositories.put(repositoryClass, repository);					// Repository implementation
				// A key that is already present is overwritten. If two repositories share a key,
				// the one iterated last is the one returned.
				repositories.put(repository.getRegistrationKey(), repository);	// Registration key
				repositories.put(repository.getFactoryClass(), repository);		// Factory class
				repositories.put(repository.getDTOClass(), repository);			// DTO class
				repositories.put(dtoImplClass, repository);						// DTO implementation

				// Factory keys
				factories.put(factoryClass, factory);					// Factory implementation
				factories.put(factory.getRegistrationKey(), factory);	// Registration key
				factories.put(factory.getDTOClass(), factory);			// DTO class
				factories.put(dtoImplClass, factory);					// DTO implementation
			}
		}
	}

	/*
	 * Constraint verification support
	 */

	/**
	 * Disables constraint verification in the persistence context.
	 * Failures are logged.
	 * 
	 */
	public void disableConstraintVerification() {
		// Every failure, including a missing persistence context, is logged and swallowed. The
		// caller gets no sign that verification is still on.
		try {
			final PersistenceContext pc = (PersistenceContext)getContext(
				persistenceContextClass==null ? (persistenceContextClass=loadClass("com.jalteza.domain.persistence.PersistenceContext")) : persistenceContextClass
			);
			pc.disableConstraintVerification();
		} catch(Exception e) {
			logger.error("Failed attempt to disable contraint verification", e);
		}
	}

	/**
	 * Enables constraint verification.
	 * 
	 */
	public void enableConstraintVerification() {
		// Likewise, a failure here leaves verification off, with only a log entry.
		try {
			final PersistenceContext pc = (PersistenceContext)getContext(
				persistenceContextClass==null ? (persistenceContextClass=loadClass("com.jalteza.domain.persistence.PersistenceContext")) : persistenceContextClass
			);
			pc.enableConstraintVerification();
		} catch(Exception e) {
			logger.error("Failed attempt to enable contraint verification", e);
		}
	}

	/**
	 * Loads a class from a given class name.
	 * @throws NoClassDefFoundError if class could not be found
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
		}
	}

	/*
	 * Cached classes
	 */

	static Class dtoContextImplClass;
	static Class persistenceContextClass;
	static Class dtoContextClass;

}
