/*
 * Repository for footer transfer objects that reports its registration key, factory class and a
 * fixed name, and holds one local footer in memory. The local footer is read and written only
 * through the concrete class, since the interface does not declare those methods.
 */
package com.jalteza.domain.footer.dto;

import com.jalteza.domain.dto.DTOContext;
import com.jalteza.domain.dto.DTORepositoryImpl;

import org.apache.log4j.Logger;

public class FooterDTORepositoryImpl extends DTORepositoryImpl implements FooterDTORepository
{
    private static final Logger logger = Logger.getLogger(FooterDTORepositoryImpl.class);

    private static final String REPOSITORY_NAME = "FooterDTORepository";

    /**
     * Null until setLocalFooter is called, and replaced on each later call.
     */
    private FooterDTO localFooter;
    
    
    public FooterDTORepositoryImpl(DTOContext context)
    {
        super(context);
    }


    public Class getRegistrationKey()
    {
        return FooterDTORepository.class;
    }


    public Class getFactoryClass()
    {
        return FooterDTOFactory.class;
    }


    public void setLocalFooter(FooterDTO footer)
    {
        this.localFooter = footer;
    }
    public FooterDTO getLocalFooter()
    {
        return this.localFooter;
    }

    
    /**
     * Fixed name returned for every instance.
     */
    public String getName()
    {
        return REPOSITORY_NAME;
    }
}
