/*
 * Adapts the generic JDBC repository base to e-mail records. Its overrides supply the table, the
 * EmailDTO interface with its implementation and factory classes, and the registration key.
 * Nothing else is added; reads and writes come from the inherited code.
 */
package com.jalteza.domain.persistence.jdbc.document;

import com.jalteza.domain.document.dto.EmailDTO;
import com.jalteza.domain.document.dto.EmailDTOFactory;
import com.jalteza.domain.document.dto.EmailDTOImpl;
import com.jalteza.domain.document.dto.EmailDTORepository;
import com.jalteza.domain.persistence.PersistenceRepository;
import com.jalteza.domain.persistence.jdbc.JDBCPersistenceRepositoryImpl;
import com.jalteza.domain.persistence.jdbc.JDBCPersistenceServiceImpl;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;

public class EmailJDBCRepository extends JDBCPersistenceRepositoryImpl implements PersistenceRepository
{
	/**
	 * Handed to the base through getTableName.
	 */
	private static final String EMAIL_STORE = "NP_EMAIL";

    public EmailJDBCRepository(JDBCPersistenceServiceImpl persistenceService,
            SystemPreferenceManager systemPreferenceManager)
    {
        super(persistenceService, systemPreferenceManager);
    }

    /**
     * The implementation class, distinct from the EmailDTO interface given by getDTOClass.
     */
    protected Class getDTOImplClass()
    {
        return EmailDTOImpl.class;
    }

    public Class getDTOClass()
    {
        return EmailDTO.class;
    }

    protected String getTableName()
    {
        return EMAIL_STORE;
    }

    /**
     * The key is the EmailDTORepository interface, not this class.
     */
    public Class getRegistrationKey()
    {
        return EmailDTORepository.class;
    }

    public Class getDTOFactoryClass()
    {
        return EmailDTOFactory.class;
    }
}
