package com.jalteza.domain.group.event;

import com.jalteza.domain.group.GroupEntity;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;

/**
 * This event is fired when a project has been changed. The event will contain
 * the project that has been changed.
 */
public class ProjectChangedEvent extends DispatchableEvent
{
    // instance data ==========================================================

    private final GroupEntity group;
    
    // constructors ===========================================================

    public ProjectChangedEvent(
        final Context context,
        final GroupEntity group)
    {
        // Also fired when only the expanded flag changes, not just on rename, so listeners cannot
        // assume the label differs from before.
        super(context, group.getId());
        this.group = group;
    }

    // public =================================================================

    public GroupEntity getGroup()
    {
        return this.group;
    }


}
