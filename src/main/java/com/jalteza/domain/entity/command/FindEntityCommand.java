/*
 * Looks up an entity by identifier in the repository registered under a class key and returns
 * whatever findById yields, so the result is null when nothing matches. The resolved repository is
 * kept in a field for subclasses.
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
 * Locates an entity at its registered repository.
 */
public class FindEntityCommand extends CommandImpl
{
    protected final Identifier          id;
    protected final Class               repositoryRegistrationKey;
    protected EntityRepository          repository;
    protected Entity                    entity;

    /**
     * Protected, so only subclasses or classes in this package can create it; both arguments must
     * be non-null.
     */
    protected FindEntityCommand( Context context, Identifier id, Class repositoryRegistrationKey)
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
        // The repository is resolved on every execute rather than in the constructor, so the
        // context is consulted at run time.
        repository = (EntityRepository) context.getService(repositoryRegistrationKey);
        return repository.findById(id);
    }
}
