/*
 * Event sent after a registered file has been joined to a project as a member. It carries the
 * project's label and the id of the file entity rather than the entities themselves.
 */
package com.jalteza.domain.group.event;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;
import com.jalteza.infrastructure.identifier.Identifier;

/**
 * The PostAddFileToProjectEvent should get called after a file was added to a
 * Project AND a MRU version was successfully created.
 */
public class PostAddFileToProjectEvent extends DispatchableEvent
{
    // instance data ==========================================================

    private final String groupName;
    private final Identifier fileEntityId;
    
    // constructors ===========================================================

    public PostAddFileToProjectEvent(
        final Context context,
        final String groupName,
        final Identifier fileEntityId)
    {
        // Unlike the other group events, no entity id is given to the base event; only the context
        // is passed.
        super(context);
        this.groupName = groupName;
        this.fileEntityId = fileEntityId;
    }

    // public =================================================================

    public String getGroupName()
    {
        return this.groupName;
    }

    public Identifier getFileEntityId()
    {
        return this.fileEntityId;
    }

    /**
     * Builds the class name followed by the group name and the file id; a null field prints as the
     * text null.
     */
    public String toString()
    {
        final StringBuffer b = new StringBuffer();
        b.append(getClass().getName())
            .append(", groupName: ").append(this.groupName)
            .append(", file: ").append(this.fileEntityId);
        return b.toString();
    }

}
