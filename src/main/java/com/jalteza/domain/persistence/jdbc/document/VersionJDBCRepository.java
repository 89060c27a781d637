package com.jalteza.domain.persistence.jdbc.document;

import com.jalteza.domain.persistence.PersistenceRepository;
import com.jalteza.domain.persistence.jdbc.JDBCPersistenceRepositoryImpl;
import com.jalteza.domain.persistence.jdbc.JDBCPersistenceServiceImpl;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;

/**
 * Repository for versions in the NP_VERSION table. Its DTO, implementation, registration-key and
 * factory classes are loaded by name on first request, so a missing class fails only when its
 * getter is first called.
 */
public class VersionJDBCRepository extends JDBCPersistenceRepositoryImpl
		implements PersistenceRepository {

	private static final String VERSION_STORE = "NP_VERSION";

	/**
	 * Create a new version repository.
	 * 
	 * @param persistenceService
	 *            used to store and retrieve version data.
	 * @param systemPreferenceManager
	 *            the system preferences.
	 */
	public VersionJDBCRepository(
			JDBCPersistenceServiceImpl persistenceService,
			SystemPreferenceManager systemPreferenceManager) {
		super(persistenceService, systemPreferenceManager );
	}

	/**
	 * return the version DTO implementation class. This is used to construct
	 * DTO IDs.
	 */
	protected Class getDTOImplClass() {
		// The static cache is shared by all instances; once set it is never reloaded.
		return versionDTOImplClass == null ? (versionDTOImplClass = loadClass( "com.jalteza.domain.document.dto.VersionDTOImpl" ))
				: versionDTOImplClass;
	}

	static Class versionDTOImplClass;

	/**
	 * return the version DTO class. This is used to construct DTOs
	 */
	public Class getDTOClass() {
		return versionDTOClass == null ? (versionDTOClass = loadClass( "com.jalteza.domain.document.dto.VersionDTO" ))
				: versionDTOClass;
	}

	static Class versionDTOClass;

	/**
	 * Return the name of the JDBC store for versions.
	 */
	protected String getTableName() {
		return VERSION_STORE;
	}

	/**
	 * return the class this repository will be registered under.
	 */
	public Class getRegistrationKey() {

		return versionDTORepositoryClass == null ? (versionDTORepositoryClass = loadClass( "com.jalteza.domain.document.dto.VersionDTORepository" ))
				: versionDTORepositoryClass;

	}

	static Class versionDTORepositoryClass;

	/**
	 * return the factory class to use to create instances of this repository.
	 */
	public Class getDTOFactoryClass() {

		return versionDTOFactoryClass == null ? (versionDTOFactoryClass = loadClass( "com.jalteza.domain.document.dto.VersionDTOFactory" ))
				: versionDTOFactoryClass;

	}

	static Class versionDTOFactoryClass;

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
