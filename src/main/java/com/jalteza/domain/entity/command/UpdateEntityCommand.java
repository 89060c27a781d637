/*
 * Base for update commands: it keeps a non-null repository class key and leaves the repository and
 * entity fields for subclasses to fill; the base execute does no work and returns null.
 */
package com.jalteza.domain.entity.command;

import com.jalteza.domain.entity.Entity;
import com.jalteza.domain.entity.EntityRepository;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.work.command.CommandImpl;
import com.jalteza.util.Verify;

/**
 * Base command for updating an entity at its registered repository.
 */
public abstract class UpdateEntityCommand extends CommandImpl
{
    protected final Class               repositoryRegistrationKey;
    protected EntityRepository          repository;
    protected Entity                    entity;

    protected UpdateEntityCommand ( Context context, Class repositoryRegistrationKey )
    {
        super(context);
        Verify.argument(repositoryRegistrationKey != null);
        this.repositoryRegistrationKey = repositoryRegistrationKey;
    }

    /**
     * Unlike the find and delete commands, no repository is resolved here, so a subclass does its
     * own lookup through the key.
     */
    public Object execute ()
        throws ApplicationException
    {
        return null;
    }
}
