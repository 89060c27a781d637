/*
 * Ties the JDBC repository base class to identity data by naming the NP_IDENTITY table and
 * supplying the DTO implementation, DTO interface, registration-key and factory classes. Each
 * class is loaded by name on its first request through loadClass. It is then kept in a static
 * field shared by every instance, so later calls return the stored class without another lookup.
 */
package com.jalteza.domain.persistence.jdbc.identity;

import com.jalteza.domain.persistence.PersistenceRepository;
import com.jalteza.domain.persistence.jdbc.JDBCPersistenceRepositoryImpl;
import com.jalteza.domain.persistence.jdbc.JDBCPersistenceServiceImpl;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;

/**
 * This is the concrete implementation of the
 * <code>PersistenceRepository</code> SPI using for
 * JDBC-specific persistence operations.
 *
 */
public class IdentityJDBCRepository extends JDBCPersistenceRepositoryImpl
    implements PersistenceRepository {
    private static final String     IDENTITY_STORE  = "NP_IDENTITY";
    /**
     * Static caches filled by the getters below; a null value means the class has not been loaded
     * yet.
     */
    static Class                    identityDTOImplClass    = null;
    static Class                    identityDTOClass        = null;
    static Class                    identityDTORepositoryClass  = null;
    static Class                    identityDTOFactoryClass     = null;


    public IdentityJDBCRepository(JDBCPersistenceServiceImpl persistenceSvc, SystemPreferenceManager systemPreferenceManager) {
        super(persistenceSvc, systemPreferenceManager);
    }

    /**
     * The conditional both stores and returns the loaded class on the first call, and only returns
     * the stored class after that.
     */
    protected Class getDTOImplClass() {
        return (identityDTOImplClass == null) ? (identityDTOImplClass   = loadClass("com.jalteza.domain.identity.dto.IdentityDTOImpl"))
                : identityDTOImplClass;
    }

    /**
     * Returns the dto interface class associated with this repository
     *
     * @return the dto interface class associated with this repository
     */
    public Class getDTOClass() {
        return (identityDTOClass == null) ? (identityDTOClass    = loadClass("com.jalteza.domain.identity.dto.IdentityDTO"))
                : identityDTOClass;
    }

    protected String getTableName() {
        return IDENTITY_STORE;
    }


    /**
     * The identity DTO repository interface class is what this repository reports as its
     * registration key, loaded once like the others.
     */
    public Class getRegistrationKey() {
        return (identityDTORepositoryClass == null) ? (identityDTORepositoryClass   = loadClass("com.jalteza.domain.identity.dto.IdentityDTORepository"))
                : identityDTORepositoryClass;
    }

    public Class getDTOFactoryClass() {
        return (identityDTOFactoryClass == null) ? (identityDTOFactoryClass = loadClass("com.jalteza.domain.identity.dto.IdentityDTOFactory"))
                : identityDTOFactoryClass;
    }

    /**
     * Turns a missing class into an unchecked NoClassDefFoundError that keeps the
     * ClassNotFoundException as its cause, so the getters need no throws clause.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
