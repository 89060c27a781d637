/*
 * Binds the generic JDBC repository base to document records. The overridden methods hand the base
 * the table name, the DTO interface, its implementation class and its factory class. They also
 * supply the key the repository is registered under. All storage work lives in the inherited code;
 * this class only supplies those values.
 */
package com.jalteza.domain.persistence.jdbc.document;

import com.jalteza.domain.document.dto.DocumentDTO;
import com.jalteza.domain.document.dto.DocumentDTOFactory;
import com.jalteza.domain.document.dto.DocumentDTOImpl;
import com.jalteza.domain.document.dto.DocumentDTORepository;
import com.jalteza.domain.persistence.PersistenceRepository;
import com.jalteza.domain.persistence.jdbc.JDBCPersistenceRepositoryImpl;
import com.jalteza.domain.persistence.jdbc.JDBCPersistenceServiceImpl;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;

public class DocumentJDBCRepository extends JDBCPersistenceRepositoryImpl implements PersistenceRepository
{
	/**
	 * The table name the base receives through getTableName.
	 */
	private static final String DOCUMENT_STORE = "NP_DOCUMENT";

    public DocumentJDBCRepository(JDBCPersistenceServiceImpl persistenceService,
                                  SystemPreferenceManager systemPreferenceManager)
    {
        super(persistenceService, systemPreferenceManager);
    }

    /**
     * The concrete class, as opposed to the DocumentDTO interface returned by getDTOClass.
     */
    protected Class getDTOImplClass()
    {
        return DocumentDTOImpl.class;
    }

    public Class getDTOClass()
    {
        return DocumentDTO.class;
    }

    protected String getTableName()
    {
        return DOCUMENT_STORE;
    }

    /**
     * Registered under the DocumentDTORepository interface rather than this class.
     */
    public Class getRegistrationKey()
    {
        return DocumentDTORepository.class;
    }

    public Class getDTOFactoryClass()
    {
        return DocumentDTOFactory.class;
    }
}
