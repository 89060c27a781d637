/*
 * Wraps an EmailEntity in a dispatchable event bound to a Context, so it can be passed through the
 * event system and logged by its subject.
 */
package com.jalteza.domain.document.documentfile;

import com.jalteza.domain.document.EmailEntity;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;

public class EmailCheckEvent extends DispatchableEvent {
    private EmailEntity emailEntity;

    public EmailCheckEvent(Context context, EmailEntity emailEntity) {
        super(context);
        this.emailEntity = emailEntity;
    }

    public EmailEntity getEmailEntity() {
        return this.emailEntity;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer("EmailCheckEvent ");
        // Reads the subject straight from the entity, so toString needs a non-null emailEntity.
        buffer.append(this.emailEntity.getSubjectValue());
        return buffer.toString();
    }

}
