package com.jalteza.domain.persistence.jdbc.group;

import com.jalteza.domain.persistence.PersistenceRepository;
import com.jalteza.domain.persistence.jdbc.JDBCPersistenceRepositoryImpl;
import com.jalteza.domain.persistence.jdbc.JDBCPersistenceServiceImpl;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;

/**
 * Repository for groups in the NP_GROUP table. Its four DTO-related classes are loaded by name on
 * first request, so a missing class fails only when its getter is first called.
 */
public class GroupJDBCRepository extends JDBCPersistenceRepositoryImpl
		implements PersistenceRepository {

	private static final String GROUP_STORE = "NP_GROUP";

	/**
	 * Create a new group repository.
	 * 
	 * @param persistenceService
	 *            used to store and retrieve group data.
	 * @param systemPreferenceManager
	 *            the system preferences.
	 */
	public GroupJDBCRepository(
			JDBCPersistenceServiceImpl persistenceService,
			SystemPreferenceManager systemPreferenceManager) {
		super(persistenceService, systemPreferenceManager );
	}

	/**
	 * return the group DTO implementation class. This is used to construct
	 * DTO IDs.
	 */
	protected Class getDTOImplClass() {
		// The static cache is shared by all instances; once set it is never reloaded.
		return groupDTOImplClass == null ? (groupDTOImplClass = loadClass( "com.jalteza.domain.group.dto.GroupDTOImpl" ))
				: groupDTOImplClass;
	}

	static Class groupDTOImplClass;

	/**
	 * return the group DTO class. This is used to construct DTOs
	 */
	public Class getDTOClass() {
		return groupDTOClass == null ? (groupDTOClass = loadClass( "com.jalteza.domain.group.dto.GroupDTO" ))
				: groupDTOClass;
	}

	static Class groupDTOClass;

	/**
	 * Return the name of the JDBC store for groups.
	 */
	protected String getTableName() {
		return GROUP_STORE;
	}

	/**
	 * return the class this repository will be registered under.
	 */
	public Class getRegistrationKey() {

		return groupDTORepositoryClass == null ? (groupDTORepositoryClass = loadClass( "com.jalteza.domain.group.dto.GroupDTORepository" ))
				: groupDTORepositoryClass;

	}

	static Class groupDTORepositoryClass;

	/**
	 * return the factory class to use to create instances of this repository.
	 */
	public Class getDTOFactoryClass() {

		return groupDTOFactoryClass == null ? (groupDTOFactoryClass = loadClass( "com.jalteza.domain.group.dto.GroupDTOFactory" ))
				: groupDTOFactoryClass;

	}

	static Class groupDTOFactoryClass;

	/**
	 * Load a class by name, reporting a missing class as a
	 * NoClassDefFoundError.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName( className );
		} catch (ClassNotFoundException e) {
			// NoClassDefFoundError takes no cause in its constructor, so the cause is attached
			// with initCause, and the cast is needed because initCause returns Throwable. As an
			// Error it needs no throws clause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause( e );
		}
	}

}
