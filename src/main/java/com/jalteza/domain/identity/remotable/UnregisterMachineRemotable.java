/*
 * Carries an authenticated request to remove a machine from an identity, made of the identity id
 * and the id of the machine to remove. A client builds it from a KeyManager and its own
 * MachineEntity and sends it with marshal. The receiver rebuilds it through FACTORY, which is
 * bound to the DELETE_MACHINE type. The unmarshaling constructor must read fields in the order
 * marshal writes them: superclass data, then identityId, then candidateMachineId. verify runs in
 * both directions, so neither id can be null on the wire.
 */
package com.jalteza.domain.identity.remotable;

import com.jalteza.domain.identity.IdentityEntity;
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

public class UnregisterMachineRemotable extends AuthenticatedRemotable {
    /**
     * Public and settable without checks, so a null here is caught only when verify runs at
     * marshal time.
     */
    public Identifier identityId;
    public Identifier candidateMachineId;

    /**
     * Maps the DELETE_MACHINE type to the unmarshaling constructor; getMarshalingType reports the
     * same type, so sender and receiver agree on which class decodes the bytes.
     */
    public static final RemotableFactory FACTORY = new RemotableFactoryImpl
    (RemotableTypes.DELETE_MACHINE) {
        public Remotable unmarshal(Unmarshaler u) throws IOException {
            return new UnregisterMachineRemotable(u);
        }
    };


    /**
     * Takes only the id from clientIdentity, which therefore must be non-null.
     */
    public UnregisterMachineRemotable(KeyManager keyManager, MachineEntity clientMachine, IdentityEntity clientIdentity)
        throws ApplicationException {
        this(keyManager, clientMachine, clientIdentity.getId());
    }

    public UnregisterMachineRemotable(KeyManager keyManager, MachineEntity clientMachine, Identifier identityId) 
	throws ApplicationException {
        // The client machine id is both the authenticated sender passed to the superclass and the
        // candidate in the next lines. A remotable built here therefore asks to remove the sending
        // machine itself unless setCandidateMachineId changes it later.
        super(clientMachine.getId(), keyManager);
        this.identityId = identityId;
        this.candidateMachineId = clientMachine.getId();
    }

    /**
     * Superclass data comes first, then the two identifiers in marshal's order; swapping the two
     * reads would silently exchange the ids.
     */
    protected UnregisterMachineRemotable(Unmarshaler u) throws IOException {
        super(u);
        this.identityId = u.readIdentifier();
        this.candidateMachineId = u.readIdentifier();
        verify();
    }

    @Override
    public void marshal(Marshaler m) throws IOException {
        // Checking before any write means a null id set through a setter stops marshaling before
        // anything reaches the stream.
        verify();
        super.marshal(m);
        m.writeIdentifier(identityId);
        m.writeIdentifier(candidateMachineId);
    }

    @Override
    public int getMarshalingType() {
        return FACTORY.getMarshalingType();
    }

    protected void verify() {
        Verify.state(this.identityId != null, "User identifier cannot be null");
        Verify.state(this.candidateMachineId != null,
                     "Machine to delete identifier cannot be null");
    }

    public Identifier getIdentityId() {
        return this.identityId;
    }

    public void setIdentityId(Identifier id) {
        this.identityId = id;
    }

    public Identifier getCandidateMachineId() {
        return this.candidateMachineId;
    }

    public void setCandidateMachineId(Identifier id) {
        this.candidateMachineId = id;
    }

    /**
     * Equal only to an UnregisterMachineRemotable or subclass whose two ids match and whose
     * superclass state is equal.
     */
    @Override
    public boolean equals(Object anObject) {
        if (anObject != null && anObject instanceof UnregisterMachineRemotable) {
            return ObjectUtils.equals(this.identityId, ((UnregisterMachineRemotable) anObject).identityId) &&
                ObjectUtils.equals(this.candidateMachineId, ((UnregisterMachineRemotable) anObject).candidateMachineId) &&
                super.equals(anObject);
        }
        return false;
    }

    public String toLogString() {
        return new StringBuffer().append("UnregisterMachine ").append(toSuperLogString()).
            append(" identityId=").append(identityId).
            append(" candidateMachineId=").append(candidateMachineId).
            toString();
    }
}
