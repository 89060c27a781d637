package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.DTOContext;
import com.jalteza.domain.dto.DTORepositoryImpl;

import org.apache.log4j.Logger;

/**
 * This class implements the repository used
 * to find Version DTOs.
 * 
 *
 */
public class VersionDTORepositoryImpl extends DTORepositoryImpl
		implements VersionDTORepository {
	private static final Logger logger = Logger.getLogger(VersionDTORepositoryImpl.class);
	/**
	 * Fixed name reported by getName. It is separate from the registration key, which is the
	 * VersionDTORepository interface.
	 */
	private static final String REPOSITORY_NAME = "VersionDTORepository";

	/**
	 * Construct and Initialize the implementation with the context.
	 * 
	 * @param context The DTO context
	 */
	public VersionDTORepositoryImpl(final DTOContext context) {
		// All context handling is left to DTORepositoryImpl. This class only supplies the name,
		// the registration key and the factory class.
		super(context);
	}

	/**
	 * Return the name of the repository
	 * 
	 * @return The name of the repository
	 */
	public String getName() {
		return REPOSITORY_NAME;
	}

	/**
	 * Return the class under which this repository wishes to be registered.
	 * We want to act as the implementation of VersionDTORepository so
	 * DTOs can call for this repository by that name.
	 * 
	 * @return Class under which this repository should be registered
	 */
	public Class getRegistrationKey()
	{
		return VersionDTORepository.class;
	}

	/**
	 * Return the factory implementation for VersionDTO
	 * 
	 * @return Factory class for Version DTO. 
	 */
	public Class getFactoryClass()
	{
		return VersionDTOFactory.class;
	}
}
