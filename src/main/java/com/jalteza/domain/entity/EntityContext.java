package com.jalteza.domain.entity;

import com.jalteza.domain.persistence.PersistenceContext;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.work.UnitOfWork;

import java.util.List;

/**
 * The abstract interface definition for an entity context.  
 */
public interface EntityContext extends Context {

    //##################################################
    //# getPersistenceContext
    //##################################################
    public PersistenceContext getPersistenceContext();

    //##################################################
    //# getFactory
    //##################################################
    public EntityFactory getFactory(Class key);

    //##################################################
    //# getRepository
    //##################################################
    public EntityRepository getRepository(Class key);

    //##################################################
    //# getRepositories
    //##################################################
    public List getRepositories();

    //##################################################
    //# currentUnitOfWork
    //##################################################
    public UnitOfWork currentUnitOfWork();

    //##################################################
    //# isCurrentUnitOfWorkActive
    //##################################################
    public boolean isCurrentUnitOfWorkActive();

    //##################################################
    //# disableConstraintVerification
    //##################################################
    public void disableConstraintVerification();

    //##################################################
    //# enableConstraintVerification
    //##################################################
    public void enableConstraintVerification();

}
