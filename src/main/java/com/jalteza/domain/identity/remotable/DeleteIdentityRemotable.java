/*
 * Authenticated network message requesting deletion of one identity on behalf of a client machine.
 * The superclass holds the client machine id and works with the KeyManager; this class adds the
 * identifier of the identity to delete. marshal writes the superclass fields first and the
 * identity id last, and the unmarshaling constructor reads them in that same order, which the
 * stream layout depends on. The static FACTORY keyed by DELETE_IDENTITY rebuilds instances, and
 * both directions run verify.
 */
package com.jalteza.domain.identity.remotable;

import com.jalteza.domain.identity.MachineEntity;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;
import com.jalteza.infrastructure.network.remotable.AuthenticatedRemotable;
import com.jalteza.infrastructure.network.remotable.RemotableTypes;
import com.jalteza.infrastructure.security.KeyManager;
import com.jalteza.util.ObjectUtils;
import com.jalteza.util.Verify;

import java.io.IOException;

public class DeleteIdentityRemotable extends AuthenticatedRemotable {

    private Identifier identityId;

    public static final RemotableFactory FACTORY = new RemotableFactoryImpl(RemotableTypes.DELETE_IDENTITY) {
        public Remotable unmarshal(Unmarshaler unmarshaler)
            throws IOException {
            return new DeleteIdentityRemotable(unmarshaler);
        }
    };

    public DeleteIdentityRemotable(KeyManager km,
        MachineEntity clientMachine, Identifier identityId)
        throws ApplicationException {
        // Passes the client machine's id, not the entity, to the superclass with the key manager;
        // a null clientMachine raises NullPointerException here.
        super(clientMachine.getId(),km);
        this.identityId = identityId;
    }

    protected DeleteIdentityRemotable(Unmarshaler unmarshaler)
        throws IOException {
        // Superclass fields are read first because they precede the identity id in the stream.
        super(unmarshaler);

        this.identityId = unmarshaler.readIdentifier();

        // Checks the identity id just read; the superclass fields are not checked here.
        verify();
    }

    public void marshal(Marshaler marshaler)
        throws IOException {

        // Checked before any field, including the superclass's, is written.
        verify();
        super.marshal(marshaler);
        marshaler.writeIdentifier(identityId);
    }

    public int getMarshalingType() {
        return FACTORY.getMarshalingType();
    }

    /**
     * Checks only this class's field, the identity to delete.
     */
    public void verify() {
        Verify.state(identityId != null, "User identifier cannot be null");
    }

    /**
     * @return Returns the identityId.
     */
    public Identifier getIdentityId() {
        return identityId;
    }
    
    /**
     * @param identityId The identityId to set.
     */
    public void setIdentityId(Identifier identityId) {
        this.identityId = identityId;
    }
    
    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object remotable) {
       if (remotable == null || !(remotable instanceof DeleteIdentityRemotable))
            return false;
    
        // Equal only when the identity ids match by ObjectUtils.equals and the superclass's own
        // equality also holds.
        return (
            ObjectUtils.equals(identityId, 
                ((DeleteIdentityRemotable)remotable).identityId)
            && super.equals(remotable));
    }    
    
    /**
     * 
     * @see com.jalteza.infrastructure.marshal.Remotable#toLogString()
     */
    public String toLogString() {
        // toSuperLogString supplies the superclass's part of the line, placed between the message
        // name and the identity id.
        return new StringBuffer().append("DeleteIdentity ").append(toSuperLogString())
            .append(" identityId=").append(identityId).toString();
    }
}
