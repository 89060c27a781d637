/*
 * Resolves the EntityFactory registered in the context under a class key and keeps it in a field
 * for subclasses; this base execute creates nothing itself and returns null.
 */
package com.jalteza.domain.entity.command;

import com.jalteza.domain.entity.EntityFactory;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.work.command.CommandImpl;
import com.jalteza.util.Verify;

/**
 * Base command for creating an entity; looks up the factory registered
 * under the given key.
 */
public abstract class CreateEntityCommand extends CommandImpl
{
    protected final Class    factoryRegistrationKey;
    protected EntityFactory  factory;

    protected CreateEntityCommand(Context context, Class factoryRegistrationKey)
    {
        super(context);
        Verify.argument(factoryRegistrationKey != null);
        // The key must be EntityFactory or a subtype, so the service looked up by it can be cast
        // to EntityFactory in execute.
        Verify.argument(EntityFactory.class.isAssignableFrom(factoryRegistrationKey));
        this.factoryRegistrationKey = factoryRegistrationKey;
    }

    public Object execute ()
        throws ApplicationException
    {
        factory = (EntityFactory) context.getService(factoryRegistrationKey);
		return null;
    }
}
