package com.jalteza.domain;

import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.EntityUtils;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.work.UnitOfWork;
import com.jalteza.infrastructure.work.UnitOfWorkException;
import com.jalteza.infrastructure.work.UnitOfWorkManager;

/**
 * A domain layer context containing objects shared for use in the domain layer. This provide state for services within the domain layer.
 * 
 */
public interface DomainContext extends Context {
	/**
	 * Get an entity utilities object pre-initialized with this context.
	 * @return An entity utilities object.
	 */
	public EntityUtils getEntityUtils();
	
	/**
	 * Get the unit of work manager.
	 * @return The unit of work manager.
	 */
	public UnitOfWorkManager getUnitOfWorkManager();

	/**
	 * Get the current unit of work.
	 * @return The current unit of work.
	 */
	public UnitOfWork getCurrentUnitOfWork();

	/**
	 * Begin a new unit of work.
	 * @throws UnitOfWorkException If an exception occurs while trying to begin the new unit of work.
	 */
	public void beginUnitOfWork() throws UnitOfWorkException;

	/**
	 * Commit the current unit of work.
	 * @throws UnitOfWorkException If an exception occurs while trying to commit the current unit of work.
	 */
	public void commitUnitOfWork() throws UnitOfWorkException;

	/**
	 * Abort the current unit of work.
	 * @throws UnitOfWorkException If an exception occurs while trying to abort the current unit of work.
	 */
	public void abortUnitOfWork() throws UnitOfWorkException;

	/**
	 * Is there a current unit of work and is it is active.
	 * @return True if there is a unit of work and it is active. Otherwise false.
	 */
	public boolean isCurrentUnitOfWorkActive();

	/**
	 * Get entity context property value.
	 * @return The entity context property value.
	 */
	public EntityContext getEntityContext();

	/**
	 * Disable the verification of constraints before entity persistence. Verification will not occur until enabled through a call to
	 * enableConstraintVerification.
	 */
	public void disableConstraintVerification();

	/**
	 * Enable the verification of constraints before entity persistence.
	 */
	void enableConstraintVerification();
}
