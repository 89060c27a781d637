/*
 * Declares the audit data a sequenceable DTO carries: when it was created and last changed, and
 * which identity did each.
 */
package com.jalteza.domain.dto;

import com.jalteza.infrastructure.identifier.Identifier;

public interface AuditDTO extends SequenceableDTO
{
    long getChangedTimestamp();
    long getCreatedTimestamp();
    Identifier getCreatedIdentityId();
    Identifier getChangedIdentityId();

    void setChangedTimestamp(long changedTimestamp);
    void setCreatedTimestamp(long createdTimestamp);
    void setChangedIdentityId(Identifier changedIdentityId);
    void setCreatedIdentityId(Identifier createdIdentityId);
}
