/*
 * Describes the email DTO repository to its base class: its registration key, the factory it pairs
 * with, and its name. Each class is looked up by name once and kept in a static field.
 */
package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.DTOContext;
import com.jalteza.domain.dto.DTORepositoryImpl;

import org.apache.log4j.Logger;

/**
 * The default implementation of a repository managing email DTOs.
 * 
 * @see EmailDTO
 */
public class EmailDTORepositoryImpl extends DTORepositoryImpl implements EmailDTORepository
{
	/**
	 * Creating the logger also fills repositoryImplClass as a side effect, so that field is set by
	 * the end of class initialization.
	 */
	private static final Logger logger = Logger.getLogger(EmailDTORepositoryImpl.repositoryImplClass == null ? (EmailDTORepositoryImpl.repositoryImplClass = loadClass("com.jalteza.domain.document.dto.EmailDTORepositoryImpl")) : EmailDTORepositoryImpl.repositoryImplClass);

	private static final String REPOSITORY_NAME = "EmailDTORepository";

	static Class repositoryImplClass;

	static Class repositoryInterfaceClass;

	static Class factoryInterfaceClass;

	public EmailDTORepositoryImpl(final DTOContext context)
	{
		super(context);
	}

	/**
	 * @see com.jalteza.domain.dto.DTORepositoryImpl#getRegistrationKey()
	 */
	public Class getRegistrationKey()
	{
		return (repositoryInterfaceClass == null) ? (repositoryInterfaceClass = loadClass("com.jalteza.domain.document.dto.EmailDTORepository")) : repositoryInterfaceClass;
	}

	/**
	 * @see com.jalteza.domain.dto.DTORepositoryImpl#getFactoryClass()
	 */
	public Class getFactoryClass()
	{
		// Returns EmailDTOFactory, which matches the registration key of EmailDTOFactoryImpl.
		return (factoryInterfaceClass == null) ? (factoryInterfaceClass = loadClass("com.jalteza.domain.document.dto.EmailDTOFactory")) : factoryInterfaceClass;
	}

	/**
	 * @see com.jalteza.domain.dto.DTORepositoryImpl#getName()
	 */
	public String getName()
	{
		// Returns the constant "EmailDTORepository", which equals the simple name of the
		// repository interface.
		return REPOSITORY_NAME;
	}

	static Class loadClass(final String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (final ClassNotFoundException exception)
		{
			// A missing class surfaces as NoClassDefFoundError, with the original exception as its
			// cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(exception);
		}
	}
}
