/*
 * Implements the audit fields of an entity by casting its DTO to AuditDTO: getters read from
 * getDTO(), while setters write to getModifiedDTO(). The enterCreatedState and enterChangedState
 * hooks stamp the current time before delegating to the superclass, so subclasses get timestamps
 * without further code. The created and changed identity ids are set only by explicit calls to
 * their setters, never by these hooks.
 */
package com.jalteza.domain.entity;

import com.jalteza.domain.dto.AuditDTO;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.identifier.Identifier;

public abstract class AuditEntityImpl extends SequenceableEntityImpl implements AuditEntity
{
    protected AuditEntityImpl(EntityContext entityContext, DataTransferObject dto, boolean persistent)
    {
        super(entityContext, dto, persistent);
    }

    public long getChangedTimestamp()
    {
        return ((AuditDTO)getDTO()).getChangedTimestamp();
    }

    public long getCreatedTimestamp()
    {
        return ((AuditDTO)getDTO()).getCreatedTimestamp();
    }

    public Identifier getCreatedIdentityId()
    {
        return ((AuditDTO)getDTO()).getCreatedIdentityId();
    }

    public Identifier getChangedIdentityId()
    {
        return ((AuditDTO)getDTO()).getChangedIdentityId();
    }

    public void setChangedTimestamp(long timestamp)
    {
        ((AuditDTO)getModifiedDTO()).setChangedTimestamp(timestamp);
    }

    public void setCreatedTimestamp(long timestamp)
    {
        ((AuditDTO)getModifiedDTO()).setCreatedTimestamp(timestamp);
        // Keeping the changed time equal to the created time means a newly created entity reports
        // the same value for both, e.g. created T and changed T.
        setChangedTimestamp(timestamp);
    }

    public void setCreatedIdentityId(Identifier createdIdentityId)
    {
        ((AuditDTO)getModifiedDTO()).setCreatedIdentityId(createdIdentityId);
    }

    public void setChangedIdentityId(Identifier changedIdentityId)
    {
        ((AuditDTO)getModifiedDTO()).setChangedIdentityId(changedIdentityId);
    }

    /**
     * {@inheritDoc}
     */
    public void enterChangedState() throws ApplicationException
    {
        // Stamped before super.enterChangedState() so the new time is already in the modified DTO
        // when the superclass transition runs.
        setChangedTimestamp(System.currentTimeMillis());
        super.enterChangedState();        
    }

    /**
     * {@inheritDoc}
     */
    public void enterCreatedState() throws ApplicationException
    {
        // Stamped before super.enterCreatedState() for the same reason as in enterChangedState; a
        // single clock reading feeds both the created and changed timestamps.
        setCreatedTimestamp(System.currentTimeMillis()); // Will also set changed timestamp
        super.enterCreatedState();        
    }
}
