/*
 * Authenticated network message asking to look up one identity by its identifier on behalf of a
 * client machine. The superclass holds the client machine id and works with the KeyManager; this
 * class adds the identifier of the identity sought. marshal writes the superclass fields and then
 * that identifier, and the unmarshaling constructor reads them back in the same order, which the
 * stream layout depends on. The static FACTORY keyed by FIND_IDENTITY rebuilds instances, and
 * verify applies its null check on both sending and receipt.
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

public class FindIdentityRemotable extends AuthenticatedRemotable {

    private Identifier candidateIdentityId;

    public static final RemotableFactory FACTORY = new RemotableFactoryImpl(RemotableTypes.FIND_IDENTITY) {
        public Remotable unmarshal(Unmarshaler unmarshaler)
            throws IOException {
            return new FindIdentityRemotable(unmarshaler);
        }
    };

    public FindIdentityRemotable(KeyManager km,
        MachineEntity clientMachine, Identifier candidateIdentityId)
        throws ApplicationException {
        // Passes the client machine's id, not the entity, to the superclass with the key manager;
        // a null clientMachine raises NullPointerException here.
        super(clientMachine.getId(),km);
        this.candidateIdentityId = candidateIdentityId;
    }

    protected FindIdentityRemotable(Unmarshaler unmarshaler)
        throws IOException {
        super(unmarshaler);
        // Read after the superclass fields, mirroring the order marshal writes them.
        this.candidateIdentityId = unmarshaler.readIdentifier();
        verify();
    }

    public void marshal(Marshaler marshaler)
        throws IOException {

        // Checked before the superclass writes its fields, so the check precedes every write.
        verify();
        super.marshal(marshaler);
        marshaler.writeIdentifier(candidateIdentityId);
    }

    public int getMarshalingType() {
        return FACTORY.getMarshalingType();
    }

    protected void verify() {
        // Only presence is checked; any non-null identifier passes.
        Verify.state(candidateIdentityId != null,"Identifier to find is null");
    }

    /**
     * @param candidateIdentityId The candidateIdentityId to set.
     */
    public void setCandidateIdentityId(Identifier candidateIdentityId) {
        // The setter does not run verify; a null set here is tested only when marshal next calls
        // verify.
        this.candidateIdentityId = candidateIdentityId;
    }

    /**
     * @return Returns the candidateIdentityId.
     */
    public Identifier getCandidateIdentityId() {
        return candidateIdentityId;
    }
    
    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object remotable) {
       if (remotable == null || !(remotable instanceof FindIdentityRemotable))
            return false;
    
        // Equal only when the candidate ids match by ObjectUtils.equals and the superclass's own
        // equality also holds.
        return (
            ObjectUtils.equals(candidateIdentityId,
                ((FindIdentityRemotable)remotable).candidateIdentityId)
            && super.equals(remotable));
    }
    
    /**
     * 
     * @see com.jalteza.infrastructure.marshal.Remotable#toLogString()
     */
    public String toLogString() {
        // toSuperLogString supplies the superclass's part of the line, placed between the message
        // name and the candidate id.
        return new StringBuffer().append("FindIdentity ").append(toSuperLogString())
            .append(" candidateIdentityId=").append(candidateIdentityId).toString();
    }
}
