/*
 * Specialises the generic JDBC repository base for OS file records. Through its overrides the base
 * receives the table name, the OsFileDTO interface, its implementation and factory classes, and
 * the interface this repository is registered under. No persistence code lives here; it is all
 * inherited.
 */
package com.jalteza.domain.persistence.jdbc.document;

import com.jalteza.domain.document.dto.OsFileDTO;
import com.jalteza.domain.document.dto.OsFileDTOFactory;
import com.jalteza.domain.document.dto.OsFileDTOImpl;
import com.jalteza.domain.document.dto.OsFileDTORepository;
import com.jalteza.domain.persistence.PersistenceRepository;
import com.jalteza.domain.persistence.jdbc.JDBCPersistenceRepositoryImpl;
import com.jalteza.domain.persistence.jdbc.JDBCPersistenceServiceImpl;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;

public class OsFileJDBCRepository extends JDBCPersistenceRepositoryImpl implements PersistenceRepository
{
    /**
     * Returned by getTableName for the inherited code.
     */
    private static final String FILE_STORE = "NP_OSFILE";

    public OsFileJDBCRepository(JDBCPersistenceServiceImpl persistenceService,
            SystemPreferenceManager systemPreferenceManager)
    {
        super(persistenceService, systemPreferenceManager);
    }

    /**
     * Concrete class, unlike the OsFileDTO interface returned by getDTOClass.
     */
    protected Class getDTOImplClass()
    {
        return OsFileDTOImpl.class;
    }

    public Class getDTOClass()
    {
        return OsFileDTO.class;
    }

    protected String getTableName()
    {
        return FILE_STORE;
    }

    /**
     * Registered by the OsFileDTORepository interface, not by this class.
     */
    public Class getRegistrationKey()
    {
        return OsFileDTORepository.class;
    }

    public Class getDTOFactoryClass()
    {
        return OsFileDTOFactory.class;
    }
}
