/*
 * Registers the repository for data file objects under the FileDTORepository interface. It is
 * linked to FileDTOFactory and given a fixed name. The context passes straight through to
 * DTORepositoryImpl.
 */
package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.DTOContext;
import com.jalteza.domain.dto.DTORepositoryImpl;

import org.apache.log4j.Logger;

/**
 * Repository for data file objects.
 * 
 */
public class FileDTORepositoryImpl
        extends DTORepositoryImpl
        implements FileDTORepository {

    /** Logger. */
    private final static Logger logger =
        Logger.getLogger(FileDTORepositoryImpl.class);
    
    /** Repository name. */
    private static final String REPOSITORY_NAME = "FileDTORepository";
    
    /**
     * Constructor.
     */
    public FileDTORepositoryImpl(DTOContext context) {
        super(context);
    }
    
    public Class getRegistrationKey() {
        return FileDTORepository.class;
    }

    /**
     * Returns the factory interface rather than a class; FileDTOFactoryImpl, the file factory
     * implementation shown, is abstract.
     */
    public Class getFactoryClass() {
        return FileDTOFactory.class;
    }
    
    public String getName() {
        return REPOSITORY_NAME;
    }
}
