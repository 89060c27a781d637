package com.jalteza.domain.dto;

import com.jalteza.domain.persistence.PersistenceRepository;
import com.jalteza.infrastructure.cache.CacheManager;
import com.jalteza.infrastructure.dto.DataTransferObject;

/**
 * A Repository containing <em>data transfer objects</em>.
 */
public interface DTORepository extends PersistenceRepository, CacheManager {
	
	// ========================================================================
	// factory
	// ========================================================================
	
	 public DTOFactory getFactory();


	/**
	 * The class under which DTORepositoryImpl looks up its factory service in the context.
	 */
	public Class getFactoryClass();


	// ========================================================================
	// identity methods
	// ========================================================================

	public boolean isMyDomain(DataTransferObject dto);
	/**
	 * In the implementation, true when the class is the repository's DTO class or a subtype of it.
	 */
	public boolean isMyDomain(Class dtoClass);

	/**
	 * In the implementation, taken from the factory, so the factory service must be resolvable
	 * first.
	 */
	public Class getDTOClass();

	// ========================================================================
	// main persistent methods
	// ========================================================================

	/**
	 * Called when the DTO enters the <em>post-changed</em> state.
	 */
	public void enterPostChangedState(DataTransferObject dto);

	/**
	 * Called when the DTO enters the <em>post-created</em> state.
	 */
	public void enterPostCreatedState(DataTransferObject dto);

	/**
	 * Called when the DTO enters the <em>post-deleted</em> state.
	 */
	public void enterPostDeletedState(DataTransferObject dto);

}
