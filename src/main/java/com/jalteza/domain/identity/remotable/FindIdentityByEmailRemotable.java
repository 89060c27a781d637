/*
 * Authenticated network message asking to look up an identity by email address on behalf of a
 * client machine. The superclass holds the client machine id and works with the KeyManager; this
 * class adds the candidate email string. marshal writes the superclass fields and then the email,
 * and the unmarshaling constructor reads them back in the same order, which the stream layout
 * depends on. The static FACTORY keyed by FIND_IDENTITY_EMAIL rebuilds instances, and verify runs
 * both on sending and on receipt.
 */
package com.jalteza.domain.identity.remotable;

import com.jalteza.domain.identity.MachineEntity;
import com.jalteza.exception.ApplicationException;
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

public class FindIdentityByEmailRemotable extends AuthenticatedRemotable {

    private String candidateEmail;

    public static final RemotableFactory FACTORY = new RemotableFactoryImpl(RemotableTypes.FIND_IDENTITY_EMAIL) {
        public Remotable unmarshal(Unmarshaler unmarshaler)
            throws IOException {
            return new FindIdentityByEmailRemotable(unmarshaler);
        }
    };

    public FindIdentityByEmailRemotable(KeyManager km,
        MachineEntity clientMachine, String email)
        throws ApplicationException {
        // Passes the client machine's id to the superclass with the key manager; a null
        // clientMachine raises NullPointerException here.
        super(clientMachine.getId(),km);
        this.candidateEmail = email;
    }

    protected FindIdentityByEmailRemotable(Unmarshaler unmarshaler)
        throws IOException {
        super(unmarshaler);
        // readString mirrors the writeString in marshal; the email follows the superclass fields
        // in the stream.
        this.candidateEmail = unmarshaler.readString();
        verify();
    }

    public void marshal(Marshaler marshaler)
        throws IOException {

        // Checked before the superclass writes its fields, so the whole message is checked before
        // any field goes out.
        verify();
        super.marshal(marshaler);
        marshaler.writeString(candidateEmail);
    }

    public int getMarshalingType() {
        return FACTORY.getMarshalingType();
    }

    /**
     * @return Returns the candidateEmail.
     */
    public String getCandidateEmail() {
        return candidateEmail;
    }
    
    /**
     * @param candidateEmail The candidateEmail to set.
     */
    public void setCandidateEmail(String candidateEmail) {
        this.candidateEmail = candidateEmail;
    }
    
    protected void verify() {
        // Only null is refused; an empty or malformed address passes this check.
        Verify.state(candidateEmail != null,"Query email address cannot be null");
    }
    
    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object remotable) {
       if (remotable == null || !(remotable instanceof FindIdentityByEmailRemotable))
            return false;
    
        // Equal only when the emails match by ObjectUtils.equals and the superclass's own equality
        // also holds; the other side's email is read through its getter.
        return (
            ObjectUtils.equals(candidateEmail,
                ((FindIdentityByEmailRemotable)remotable).getCandidateEmail())
            && super.equals(remotable));
    }
    
    /**
     * 
     * @see com.jalteza.infrastructure.marshal.Remotable#toLogString()
     */
    public String toLogString() {
        // toSuperLogString supplies the superclass's part of the line, placed between the message
        // name and the email.
        return new StringBuffer().append("FindIdentityByEmail ").append(toSuperLogString())
            .append(" candidateEmail=").append(candidateEmail).toString();
    }
}
