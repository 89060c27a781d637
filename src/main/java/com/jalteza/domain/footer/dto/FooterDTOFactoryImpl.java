/*
 * Factory for footer transfer objects that reports its factory, repository and DTO types and
 * builds new instances with fresh identifiers.
 */
package com.jalteza.domain.footer.dto;

import com.jalteza.domain.dto.DTOContext;
import com.jalteza.domain.dto.DTOFactoryImpl;

public class FooterDTOFactoryImpl extends DTOFactoryImpl implements FooterDTOFactory
{
    public FooterDTOFactoryImpl(DTOContext context)
    {
        super(context);
    }


    public Class getDTOFactoryClass()
    {
        return FooterDTOFactory.class;
    }


    public Class getRepositoryClass()
    {
        return FooterDTORepository.class;
    }


    public Class getRegistrationKey()
    {
        return FooterDTOFactory.class;
    }


    public Class getDTOClass()
    {
        return FooterDTO.class;
    }


    /**
     * Each call obtains an identifier from the inherited createId() and passes the values to the
     * normalizing FooterDTOImpl constructor.
     */
    public FooterDTO create(int sequence, String label, long timestamp, String category, String payload)
    {
        return new FooterDTOImpl(createId(), sequence, label, timestamp, category, payload);
    }
}
