/*
 * Contract for an auditable, sequenceable entity: when it was created and last changed, as long
 * timestamps, and the identifiers of who created and last changed it, each readable and settable.
 */
package com.jalteza.domain.entity;

import com.jalteza.infrastructure.identifier.Identifier;

public interface AuditEntity extends SequenceableEntity
{
    public long getChangedTimestamp();

    public long getCreatedTimestamp();

    public Identifier getCreatedIdentityId();

    public Identifier getChangedIdentityId();

    public void setChangedTimestamp(long timestamp);

    public void setCreatedTimestamp(long timestamp);

    public void setChangedIdentityId(Identifier changedIdentityId);

    public void setCreatedIdentityId(Identifier createdIdentityId);
}
