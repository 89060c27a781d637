/*
 * Event telling listeners that a document was added to a project as a member. It carries the new
 * member and the document the caller supplied, which may be a version while the member's content
 * is its master. The member's id is passed to the base event, so a null member fails in the
 * constructor.
 */
package com.jalteza.domain.group.event;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.group.MemberEntity;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;

public class MemberAddedEvent extends DispatchableEvent
{
    // instance data ==========================================================

    private final MemberEntity member;
    private final DocumentEntity document;
    
    // constructors ===========================================================

    public MemberAddedEvent(
        final Context context,
        final MemberEntity member,
        final DocumentEntity document)
    {
        super(context, member.getId());
        this.member = member;
        this.document = document;
    }

    // public =================================================================

    public MemberEntity getMember()
    {
        return this.member;
    }

    public DocumentEntity getDocument()
    {
        return this.document;
    }

}
