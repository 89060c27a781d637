package com.jalteza.domain.dto;

import com.jalteza.domain.persistence.PersistenceContext;
import com.jalteza.infrastructure.context.Context;

/**
 * A DTO context.
 * A DTOContext is a context that manages the factories and repositories
 * for all the DTOs.
 * 
 */
public interface DTOContext extends Context {

	public PersistenceContext getPersistenceContext();

	/**
	 * Which classes work as keys depends on the implementation; DTOContextImpl accepts several per
	 * factory.
	 */
	public DTOFactory getFactory(Class dtoClass);

	public DTORepository getRepository(Class dtoClass);

	public void disableConstraintVerification();

	public void enableConstraintVerification();

}
