/*
 * Registers the repository for file activity aggregates. It is keyed by the
 * FileActivityDTORepository interface, linked to FileActivityDTOFactory and named by a fixed
 * string. The context passes straight through to DTORepositoryImpl.
 */
package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.DTOContext;
import com.jalteza.domain.dto.DTORepositoryImpl;

import org.apache.log4j.Logger;

/**
 * Repository for file activity aggregation objects.
 * 
 */
public class FileActivityDTORepositoryImpl
        extends DTORepositoryImpl
        implements FileActivityDTORepository {

    /** Logger. */
    private final static Logger logger =
        Logger.getLogger(FileActivityDTORepositoryImpl.class);
    
    /** Repository name. */
    private static final String REPOSITORY_NAME = "FileActivityDTORepository";
    
    /**
     * Constructor.
     */
    public FileActivityDTORepositoryImpl(DTOContext context) {
        super(context);
    }
    
    public Class getRegistrationKey() {
        return FileActivityDTORepository.class;
    }

    /**
     * Names the factory interface rather than FileActivityDTOFactoryImpl, matching the key that
     * factory returns from its getRegistrationKey.
     */
    public Class getFactoryClass() {
        return FileActivityDTOFactory.class;
    }
    
    public String getName() {
        return REPOSITORY_NAME;
    }
}
