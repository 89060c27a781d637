/*
 * Keeps the four audit values of AuditDTO as plain fields on top of SequenceableDTOImpl. The
 * getters and setters store and return these values without checks or conversion. The class is
 * abstract, so a concrete DTO supplies the remaining behaviour.
 */
package com.jalteza.domain.dto;

import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.marshal.Unmarshaler;

import java.io.IOException;

public abstract class AuditDTOImpl extends SequenceableDTOImpl implements AuditDTO
{
    /**
     * Both timestamps are 0, and both identity ids are null, until a setter assigns them.
     */
    private long changedTimestamp;
    private long createdTimestamp;
    private Identifier createdIdentityId;
    private Identifier changedIdentityId;


    /**
     * Creates a DTO with the given id. The audit fields keep their defaults until set.
     */
    protected AuditDTOImpl(Identifier id) {
        super(id);
    }

    /**
     * Hands the unmarshaler and field descriptors to the superclass constructor. Nothing is read
     * here beyond what that constructor does.
     */
    protected AuditDTOImpl(Unmarshaler unmarshaler, FieldDescriptor[] fields) throws IOException {
        super(unmarshaler, fields);
    }







    public long getChangedTimestamp() {
        return this.changedTimestamp;
    }

    public void setChangedTimestamp(long changedTimestamp) {
        this.changedTimestamp = changedTimestamp;
    }

    public long getCreatedTimestamp() {
        return this.createdTimestamp;
    }

    public void setCreatedTimestamp(long createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public Identifier getCreatedIdentityId()
    {
        return createdIdentityId;
    }

    public void setCreatedIdentityId(Identifier identityId)
    {
        this.createdIdentityId = identityId;
    }

    public Identifier getChangedIdentityId()
    {
        return changedIdentityId;
    }

    public void setChangedIdentityId(Identifier identityId)
    {
        this.changedIdentityId = identityId;
    }

}
