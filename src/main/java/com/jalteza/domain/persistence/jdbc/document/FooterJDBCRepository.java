/*
 * Configures the generic JDBC repository base for footer records. It supplies the table name, the
 * FooterDTO interface, its implementation and factory classes, and the registration key. The DTO
 * types come from the footer package even though this repository sits with the document ones. All
 * storage logic is inherited.
 */
package com.jalteza.domain.persistence.jdbc.document;

import com.jalteza.domain.footer.dto.FooterDTO;
import com.jalteza.domain.footer.dto.FooterDTOFactory;
import com.jalteza.domain.footer.dto.FooterDTOImpl;
import com.jalteza.domain.footer.dto.FooterDTORepository;
import com.jalteza.domain.persistence.PersistenceRepository;
import com.jalteza.domain.persistence.jdbc.JDBCPersistenceRepositoryImpl;
import com.jalteza.domain.persistence.jdbc.JDBCPersistenceServiceImpl;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;

public class FooterJDBCRepository extends JDBCPersistenceRepositoryImpl implements PersistenceRepository
{
	/**
	 * Supplied to the base by getTableName.
	 */
	private static final String FOOTER_STORE = "NP_FOOTER";

    public FooterJDBCRepository(JDBCPersistenceServiceImpl persistenceService,
            SystemPreferenceManager systemPreferenceManager)
    {
        super(persistenceService, systemPreferenceManager);
    }

    /**
     * The implementation class, as distinct from the FooterDTO interface from getDTOClass.
     */
    protected Class getDTOImplClass()
    {
        return FooterDTOImpl.class;
    }

    public Class getDTOClass()
    {
        return FooterDTO.class;
    }

    protected String getTableName()
    {
        return FOOTER_STORE;
    }

    /**
     * The key is the FooterDTORepository interface.
     */
    public Class getRegistrationKey()
    {
        return FooterDTORepository.class;
    }

    public Class getDTOFactoryClass()
    {
        return FooterDTOFactory.class;
    }
}
