/*
 * Event announcing that a project was deleted. Only the project's identifier is kept, in the base
 * event and in its own field. Its getter has package access, so code outside this package cannot
 * read it.
 */
package com.jalteza.domain.group.event;

import com.jalteza.domain.group.GroupEntity;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;
import com.jalteza.infrastructure.identifier.Identifier;

public class ProjectDeletedEvent extends DispatchableEvent
{
    // instance data ==========================================================

    private final Identifier deletedId;
    
    // constructors ===========================================================

    public ProjectDeletedEvent(
        final Context context,
        final GroupEntity group)
    {
        super(context, group.getId());
        this.deletedId = group.getId();
    }

    // public =================================================================

    Identifier getDeletedId()
    {
        return this.deletedId;
    }

}
