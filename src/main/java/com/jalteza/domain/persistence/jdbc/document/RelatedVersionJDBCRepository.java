/*
 * Connects the generic JDBC repository base to related-version records. The overrides give the
 * base the table name, the RelatedVersionDTO interface, its implementation and factory classes,
 * and the registration key. This class only provides those values and has no state. Every storage
 * operation comes from the inherited implementation.
 */
package com.jalteza.domain.persistence.jdbc.document;

import com.jalteza.domain.document.dto.RelatedVersionDTO;
import com.jalteza.domain.document.dto.RelatedVersionDTOFactory;
import com.jalteza.domain.document.dto.RelatedVersionDTOImpl;
import com.jalteza.domain.document.dto.RelatedVersionDTORepository;
import com.jalteza.domain.persistence.PersistenceRepository;
import com.jalteza.domain.persistence.jdbc.JDBCPersistenceRepositoryImpl;
import com.jalteza.domain.persistence.jdbc.JDBCPersistenceServiceImpl;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;

public class RelatedVersionJDBCRepository extends JDBCPersistenceRepositoryImpl implements PersistenceRepository
{
	/**
	 * Table name passed to the base via getTableName.
	 */
	private static final String RELATED_VERSION_STORE = "NP_RELATED_VERSION";

    public RelatedVersionJDBCRepository(JDBCPersistenceServiceImpl persistenceService,
            SystemPreferenceManager systemPreferenceManager)
    {
        super(persistenceService, systemPreferenceManager);
    }

    /**
     * The concrete class, as opposed to the RelatedVersionDTO interface returned by getDTOClass.
     */
    protected Class getDTOImplClass()
    {
        return RelatedVersionDTOImpl.class;
    }

    public Class getDTOClass()
    {
        return RelatedVersionDTO.class;
    }

    protected String getTableName()
    {
        return RELATED_VERSION_STORE;
    }

    /**
     * The key is the RelatedVersionDTORepository interface rather than this class.
     */
    public Class getRegistrationKey()
    {
        return RelatedVersionDTORepository.class;
    }

    public Class getDTOFactoryClass()
    {
        return RelatedVersionDTOFactory.class;
    }
}
