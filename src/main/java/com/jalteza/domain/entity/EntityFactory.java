package com.jalteza.domain.entity;

import com.jalteza.infrastructure.dto.DataTransferObject;

import java.util.List;

/**
 * The abstract interface definition for managing entities.  
 */
public interface EntityFactory {

    //##################################################
    //# getEntityClass
    //##################################################
    public Class getEntityClass();

    //##################################################
    //# getEntityName
    //##################################################
    public String getEntityName();

    //##################################################
    //# getEntityPackageName
    //##################################################
    public String getEntityPackageName();

    //##################################################
    //# getEntityIdFieldName
    //##################################################
    public String getEntityIdFieldName();

    //##################################################
    //# getFieldDescriptorList
    //##################################################
    public List getFieldDescriptorList();

    //##################################################
    //# getDTOFactoryClass
    //##################################################
    public Class getDTOFactoryClass();

    //##################################################
    //# getRepositoryClass
    //##################################################
    public Class getRepositoryClass();

    //##################################################
    //# create
    //##################################################
    public Entity create();

    //##################################################
    //# create
    //##################################################
    public Entity create(
        DataTransferObject dto,
        boolean adopt
    );  

    //##################################################
    //# wrap
    //##################################################
    public Entity wrap(DataTransferObject dto);

    //##################################################
    //# wrap
    //##################################################
    public List wrap(List dtoList);

    //##################################################
    //# unwrap
    //##################################################
    public DataTransferObject unwrap(Entity entity);

    //##################################################
    //# unwrap
    //##################################################
    public List unwrap(List entities);

}
