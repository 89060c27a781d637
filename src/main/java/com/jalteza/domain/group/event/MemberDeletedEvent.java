/*
 * Event announcing that a project member was deleted. It keeps only the member's identifier, both
 * in the base event and in its own field, so listeners get the id of the removed member without
 * holding the entity.
 */
package com.jalteza.domain.group.event;

import com.jalteza.domain.group.MemberEntity;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;
import com.jalteza.infrastructure.identifier.Identifier;

public class MemberDeletedEvent extends DispatchableEvent
{
    // instance data ==========================================================

    private final Identifier deletedId;
    
    // constructors ===========================================================

    public MemberDeletedEvent(
        final Context context,
        final MemberEntity member)
    {
        super(context, member.getId());
        this.deletedId = member.getId();
    }

    // public =================================================================

    public Identifier getDeletedId()
    {
        return this.deletedId;
    }

}
