/*
 * Points the generic JDBC repository base at file activity records. The base learns the table
 * name, the FileActivityDTO interface, its implementation and factory classes, and the
 * registration key from the overrides here. This class holds no state or logic of its own;
 * persistence behaviour comes entirely from the superclass.
 */
package com.jalteza.domain.persistence.jdbc.document;

import com.jalteza.domain.document.dto.FileActivityDTO;
import com.jalteza.domain.document.dto.FileActivityDTOFactory;
import com.jalteza.domain.document.dto.FileActivityDTOImpl;
import com.jalteza.domain.document.dto.FileActivityDTORepository;
import com.jalteza.domain.persistence.PersistenceRepository;
import com.jalteza.domain.persistence.jdbc.JDBCPersistenceRepositoryImpl;
import com.jalteza.domain.persistence.jdbc.JDBCPersistenceServiceImpl;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;

public class FileActivityJDBCRepository extends JDBCPersistenceRepositoryImpl implements PersistenceRepository
{
	/**
	 * Table name returned by getTableName for the base to use.
	 */
	private static final String FILE_ACTIVITY_STORE = "NP_FILE_ACTIVITY";

    public FileActivityJDBCRepository(JDBCPersistenceServiceImpl persistenceService,
            SystemPreferenceManager systemPreferenceManager)
    {
        super(persistenceService, systemPreferenceManager);
    }

    /**
     * The concrete class, kept apart from the FileActivityDTO interface returned by getDTOClass.
     */
    protected Class getDTOImplClass()
    {
        return FileActivityDTOImpl.class;
    }

    public Class getDTOClass()
    {
        return FileActivityDTO.class;
    }

    protected String getTableName()
    {
        return FILE_ACTIVITY_STORE;
    }

    /**
     * Registration uses the FileActivityDTORepository interface rather than this class.
     */
    public Class getRegistrationKey()
    {
        return FileActivityDTORepository.class;
    }

    public Class getDTOFactoryClass()
    {
        return FileActivityDTOFactory.class;
    }
}
