package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.DTOContext;
import com.jalteza.domain.dto.DTOFactoryImpl;

/**
 * Factory for data file objects.
 * 
 */
public abstract class FileDTOFactoryImpl
        extends DTOFactoryImpl
        implements FileDTOFactory {

    /**
     * Constructor.
     * 
     * @param context
     *            db context.
     */
    public FileDTOFactoryImpl(DTOContext context) {
        // Adds no behaviour of its own; it only passes the db context to the base factory.
        super(context);
    }
}
