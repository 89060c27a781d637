/*
 * Event announcing that a new project was created, carrying the project entity. The project's id
 * goes to the base event, so a null project fails in the constructor.
 */
package com.jalteza.domain.group.event;

import com.jalteza.domain.group.GroupEntity;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;

public class ProjectAddedEvent extends DispatchableEvent
{
    // instance data ==========================================================

    private final GroupEntity group;
    
    // constructors ===========================================================

    public ProjectAddedEvent(
        final Context context,
        final GroupEntity group)
    {
        super(context, group.getId());
        this.group = group;
    }

    // public =================================================================

    public GroupEntity getGroup()
    {
        return this.group;
    }

}
