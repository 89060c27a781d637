/*
 * Event announcing that a project member changed, such as its expanded flag or the document behind
 * it. It carries the member itself and hands the member's id to the base event, so a null member
 * fails in the constructor.
 */
package com.jalteza.domain.group.event;

import com.jalteza.domain.group.MemberEntity;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;

public class MemberChangedEvent extends DispatchableEvent
{
    // instance data ==========================================================

    private final MemberEntity member;
    
    // constructors ===========================================================

    public MemberChangedEvent(
        final Context context,
        final MemberEntity member)
    {
        super(context, member.getId());
        this.member = member;
    }

    // public =================================================================

    public MemberEntity getMember()
    {
        return this.member;
    }

}
