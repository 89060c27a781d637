package com.jalteza.domain.persistence.jdbc.environment;

import com.jalteza.domain.persistence.PersistenceRepository;
import com.jalteza.domain.persistence.jdbc.JDBCPersistenceRepositoryImpl;
import com.jalteza.domain.persistence.jdbc.JDBCPersistenceServiceImpl;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;

/**
 * Repository for machines in the NP_MACHINE table. Its four DTO-related classes are loaded by name
 * on first request, so a missing class fails only when its getter is first called.
 */
public class MachineJDBCRepository extends JDBCPersistenceRepositoryImpl
		implements PersistenceRepository {

	private static final String MACHINE_STORE = "NP_MACHINE";

	/**
	 * Create a new machine repository.
	 * 
	 * @param persistenceService
	 *            used to store and retrieve machine data.
	 * @param systemPreferenceManager
	 *            the system preferences.
	 */
	public MachineJDBCRepository(
			JDBCPersistenceServiceImpl persistenceService,
			SystemPreferenceManager systemPreferenceManager) {
		super(persistenceService, systemPreferenceManager);
	}

	/**
	 * return the machine DTO implementation class. This is used to construct
	 * DTO IDs.
	 */
	protected Class getDTOImplClass() {
		// The static cache is shared by all instances; once set it is never reloaded.
		return machineDTOImplClass == null ? (machineDTOImplClass = loadClass(
				"com.jalteza.domain.identity.dto.MachineDTOImpl")) : machineDTOImplClass;
	}

	static Class machineDTOImplClass;

	/**
	 * return the machine DTO class. This is used to construct DTOs
	 */
	public Class getDTOClass() {
		return machineDTOClass == null ? (machineDTOClass = loadClass(
				"com.jalteza.domain.identity.dto.MachineDTO")) : machineDTOClass;
	}

	static Class machineDTOClass;

	/**
	 * Return the name of the JDBC store for machines.
	 */
	protected String getTableName() {
		return MACHINE_STORE;
	}

	/**
	 * return the class this repository will be registered under.
	 */
	public Class getRegistrationKey() {

		return machineDTORepositoryClass == null ? (machineDTORepositoryClass = loadClass("com.jalteza.domain.identity.dto.MachineDTORepository"))
				: machineDTORepositoryClass;

	}

	static Class machineDTORepositoryClass;

	/**
	 * return the factory class to use to create instances of this repository.
	 */
	public Class getDTOFactoryClass() {

		return machineDTOFactoryClass == null ? (machineDTOFactoryClass = loadClass("com.jalteza.domain.identity.dto.MachineDTOFactory"))
				: machineDTOFactoryClass;

	}

	static Class machineDTOFactoryClass;

	/**
	 * Load a class by name, reporting a missing class as a
	 * NoClassDefFoundError.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// NoClassDefFoundError takes no cause in its constructor, so the cause is attached
			// with initCause, and the cast is needed because initCause returns Throwable. As an
			// Error it needs no throws clause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

}
