package com.jalteza.domain.persistence.jdbc.group;

import com.jalteza.domain.persistence.PersistenceRepository;
import com.jalteza.domain.persistence.jdbc.JDBCPersistenceRepositoryImpl;
import com.jalteza.domain.persistence.jdbc.JDBCPersistenceServiceImpl;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;

/**
 * Repository for members in the NP_MEMBER table. Its four DTO-related classes are loaded by name
 * on first request, so a missing class fails only when its getter is first called.
 */
public class MemberJDBCRepository extends JDBCPersistenceRepositoryImpl
		implements PersistenceRepository {

	private static final String MEMBER_STORE = "NP_MEMBER";

	/**
	 * Create a new member repository.
	 * 
	 * @param persistenceService
	 *            used to store and retrieve member data.
	 * @param systemPreferenceManager
	 *            the system preferences.
	 */
	public MemberJDBCRepository(
			JDBCPersistenceServiceImpl persistenceService,
			SystemPreferenceManager systemPreferenceManager) {
		super(persistenceService, systemPreferenceManager );
	}

	/**
	 * return the member DTO implementation class. This is used to construct
	 * DTO IDs.
	 */
	protected Class getDTOImplClass() {
		// The static cache is shared by all instances; once set it is never reloaded.
		return memberDTOImplClass == null ? (memberDTOImplClass = loadClass("com.jalteza.domain.group.dto.MemberDTOImpl"))
				: memberDTOImplClass;
	}

	static Class memberDTOImplClass;

	/**
	 * return the member DTO class. This is used to construct DTOs
	 */
	public Class getDTOClass() {
		return memberDTOClass == null ? (memberDTOClass = loadClass("com.jalteza.domain.group.dto.MemberDTO"))
				: memberDTOClass;
	}

	static Class memberDTOClass;

	/**
	 * Return the name of the JDBC store for members.
	 */
	protected String getTableName() {
		return MEMBER_STORE;
	}

	/**
	 * return the class this repository will be registered under.
	 */
	public Class getRegistrationKey() {

		return memberDTORepositoryClass == null ? (memberDTORepositoryClass = loadClass("com.jalteza.domain.group.dto.MemberDTORepository"))
				: memberDTORepositoryClass;

	}

	static Class memberDTORepositoryClass;

	/**
	 * return the factory class to use to create instances of this repository.
	 */
	public Class getDTOFactoryClass() {

		return memberDTOFactoryClass == null ? (memberDTOFactoryClass = loadClass("com.jalteza.domain.group.dto.MemberDTOFactory"))
				: memberDTOFactoryClass;

	}

	static Class memberDTOFactoryClass;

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
