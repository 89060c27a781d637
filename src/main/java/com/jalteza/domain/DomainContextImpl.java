/*
 * Supplies the domain layer's shared state: it creates EntityUtils on start, registers it under
 * the EntityUtils class, and looks up the unit-of-work manager and entity context lazily on first
 * use. Unit-of-work operations all go through the manager's current unit of work.
 * Constraint-verification toggles are forwarded to the PersistenceContext, and failures there are
 * logged rather than thrown. Stopping drops EntityUtils, and disposing drops every cached
 * reference.
 */
package com.jalteza.domain;

import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.EntityUtils;
import com.jalteza.domain.persistence.PersistenceContext;
import com.jalteza.infrastructure.context.ContextImpl;
import com.jalteza.infrastructure.layer.Layer;
import com.jalteza.infrastructure.work.UnitOfWork;
import com.jalteza.infrastructure.work.UnitOfWorkException;
import com.jalteza.infrastructure.work.UnitOfWorkManager;

import org.apache.log4j.Logger;

/**
 * Default implementation of a domain context.
 * 
 */
public class DomainContextImpl extends ContextImpl implements DomainContext {

	/**
	 * Used only when toggling constraint verification fails.
	 */
	private static final Logger logger = Logger.getLogger(DomainContextImpl.class);

	/**
	 * The entity context.
	 */
	private EntityContext entityContext;
	/**
	 * The entity utilities.
	 */
	private EntityUtils entityUtils;

	/**
	 * The unit of work manager for the domain layer.
	 */
	private UnitOfWorkManager unitOfWorkManager;

	/**
	 * Create a domain context.
	 * @param owningLayer The layer that owns this context.
	 */
	public DomainContextImpl(Layer owningLayer) {
		super(owningLayer);
	}

	/**
	 * Clearing the caches before the superclass dispose means a later getter call looks them up
	 * again instead of returning stale objects.
	 */
	protected void doDispose() {
		entityContext = null;
		entityUtils = null;
		unitOfWorkManager = null;

		super.doDispose();
	}

	/**
	 * The key is the DomainContext interface, not this class, so lookups by the interface find
	 * this instance.
	 */
	public Class getRegistrationKey() {
		return domainContextClass==null? (domainContextClass = classForName("com.jalteza.domain.DomainContext")): domainContextClass;
	}

	/*
	 * (non-Javadoc)
	 * @see com.jalteza.domain.DomainContext#getEntityUtils()
	 */
	public EntityUtils getEntityUtils() {
		return this.entityUtils;
	}

	protected void doStart() {
		super.doStart();

		// Created only on start, so getEntityUtils returns null before doStart and after doStop.
		this.entityUtils = new EntityUtils(this);

		put(entityUtilsClass==null? (entityUtilsClass = classForName("com.jalteza.domain.entity.EntityUtils")): entityUtilsClass, this.entityUtils);
	}

	/**
	 * Only EntityUtils is cleared here; the manager and entity context caches remain until
	 * dispose.
	 */
	protected void doStop() {
		this.entityUtils = null;

		super.doStop();
	}

	/**
	 * Get the unit of work manager.
	 * @return The unit of work manager.
	 */
	public UnitOfWorkManager getUnitOfWorkManager() {
		// If getService returns null, nothing is cached and the lookup is retried on the next
		// call.
		if (null == this.unitOfWorkManager) {
			this.unitOfWorkManager = (UnitOfWorkManager)getService(unitOfWorkManagerClass==null? (unitOfWorkManagerClass = classForName("com.jalteza.infrastructure.work.UnitOfWorkManager")): unitOfWorkManagerClass);
		}

		return this.unitOfWorkManager;
	}

	/*
	 * (non-Javadoc)
	 * @see com.jalteza.domain.DomainContext#getCurrentUnitOfWork()
	 */
	public UnitOfWork getCurrentUnitOfWork() {
		return getUnitOfWorkManager().currentUnitOfWork();
	}

	/*
	 * (non-Javadoc)
	 * @see com.jalteza.domain.DomainContext#beginUnitOfWork()
	 */
	public void beginUnitOfWork() throws UnitOfWorkException {
		// The created unit is not kept; commit and abort reach whatever the manager reports as
		// current.
		UnitOfWork uow = getUnitOfWorkManager().create();
		uow.begin();
	}

	/*
	 * (non-Javadoc)
	 * @see com.jalteza.domain.DomainContext#commitUnitOfWork()
	 */
	public void commitUnitOfWork() throws UnitOfWorkException {
		getCurrentUnitOfWork().commit();
	}

	/*
	 * (non-Javadoc)
	 * @see com.jalteza.domain.DomainContext#abortUnitOfWork()
	 */
	public void abortUnitOfWork() throws UnitOfWorkException {
		getCurrentUnitOfWork().abort();
	}

	/*
	 * (non-Javadoc)
	 * @see com.jalteza.domain.DomainContext#isCurrentUnitOfWorkActive()
	 */
	public boolean isCurrentUnitOfWorkActive() {
		// Returns false when no manager service is available. The second call returns the cached
		// manager rather than querying again.
		if (null == getUnitOfWorkManager()) {
			return false;
		} else {
			return getUnitOfWorkManager().isCurrentUnitOfWorkActive();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.jalteza.domain.DomainContext#getEntityContext()
	 */
	public EntityContext getEntityContext() {
		// Looked up once through getContext and cached; a null result is retried on the next call.
		if (this.entityContext == null) {
			this.entityContext = (EntityContext)getContext(entityContextClass==null? 
			(entityContextClass = classForName("com.jalteza.domain.entity.EntityContext")) : entityContextClass);
		}

		return this.entityContext;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.jalteza.domain.DomainContext#disableConstraintVerification()
	 */
	public void disableConstraintVerification(){
		// Any Exception, including a failed cast, is logged and swallowed, so callers cannot tell
		// whether verification was disabled. A NoClassDefFoundError from classForName is an Error
		// and still propagates.
		try {
			((PersistenceContext)getContext(persistenceContextClass==null? (persistenceContextClass = classForName("com.jalteza.domain.persistence.PersistenceContext")): persistenceContextClass)).disableConstraintVerification();
		}
		catch (Exception exc){
			logger.error("Failed attempt to disable contraint verification",exc);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.jalteza.domain.DomainContext#enableConstraintVerification()
	 */
	public void enableConstraintVerification(){
		// Same handling as disableConstraintVerification: exceptions are logged only, and errors
		// propagate.
		try {
			((PersistenceContext)getContext(persistenceContextClass==null? (persistenceContextClass = classForName("com.jalteza.domain.persistence.PersistenceContext")): persistenceContextClass)).enableConstraintVerification();
		}
		catch (Exception exc){
			logger.error("Failed attempt to enable contraint verification",exc);
		}

	}

	/**
	 * Class caches shared by all instances, each filled on first use through classForName.
	 */
	static Class domainContextClass;
	static Class entityUtilsClass;
	static Class unitOfWorkManagerClass;
	static Class entityContextClass;
	static Class persistenceContextClass;

	/**
	 * Turns a ClassNotFoundException into a NoClassDefFoundError that keeps the original as its
	 * cause, so the inline initializers need no throws clause.
	 */
	static Class classForName(String fqcn) {
		try {
			return Class.forName(fqcn);
		} catch (ClassNotFoundException cnfe) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
		}
	}
}
