/*
 * Looks up an entity by identifier in the repository registered under a class key and, if one is
 * found, calls registerForDelete on it. An absent entity is ignored, and execute always returns
 * null. The entity-based constructor derives both the identifier and the key from the entity
 * itself.
 */
package com.jalteza.domain.entity.command;

import com.jalteza.domain.entity.Entity;
import com.jalteza.domain.entity.EntityRepository;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.work.command.CommandImpl;
import com.jalteza.util.Verify;

/**
 * Marks an entity found at its registered repository for deletion.
 */
public class DeleteEntityCommand extends CommandImpl
{
    protected final Identifier  id;
    protected final Class       repositoryRegistrationKey;
    
    public DeleteEntityCommand( Context context, Entity entity )
    {
        // The key is the runtime class of the entity's repository, meaning its concrete class
        // rather than an interface it implements.
        this( context, entity.getId(), entity.getRepository().getClass());
    }

    public DeleteEntityCommand( Context context, Identifier id, Class repositoryRegistrationKey)
    {
        super(context);
        Verify.argument(id != null);
        Verify.argument(repositoryRegistrationKey != null);
        this.id = id;
        this.repositoryRegistrationKey = repositoryRegistrationKey;
    }

    public Object execute ()
        throws ApplicationException
    {
        final EntityRepository  repository;
        final Entity            entity;

        repository = (EntityRepository) context.getService(repositoryRegistrationKey);
        entity = repository.findById(id);
        // A missing identifier is not an error; nothing is marked in that case.
        if (entity != null)
        {
        	entity.registerForDelete();
        }
        return null;
    }
}
