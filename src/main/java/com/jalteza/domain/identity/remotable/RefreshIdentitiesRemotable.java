/*
 * Request carrying two parallel lists, one of identity ids and one of fingerprints, on top of the
 * AuthenticatedRemotable data built from a machine id and a KeyManager. marshal writes the
 * superclass part first and then the two lists; the Unmarshaler constructor reads them back in
 * that order. verify requires both lists to be non-null and of equal length.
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
import com.jalteza.util.Verify;

import java.io.IOException;
import java.util.List;

public class RefreshIdentitiesRemotable extends AuthenticatedRemotable {

    public static final RemotableFactory FACTORY = new RemotableFactoryImpl(RemotableTypes.REFRESH_IDENTITIES) {
        @Override
        public Remotable unmarshal(final Unmarshaler unmarshaler) throws IOException {
            return new RefreshIdentitiesRemotable(unmarshaler);
        }
    };

    /**
     * The fields are public and have setters, so the lists can be swapped after construction; only
     * verify at marshal time catches a mismatch.
     */
    public List identityIds;
    public List identityFingerprints;

    /**
     * The superclass constructor may throw ApplicationException; the lists are stored by
     * reference, not copied.
     */
    public RefreshIdentitiesRemotable(final KeyManager keyManager, final MachineEntity machine, final List identityIds,
            final List fingerprints) throws ApplicationException {
        super(machine.getId(), keyManager);
        this.identityIds = identityIds;
        this.identityFingerprints = fingerprints;
    }

    protected RefreshIdentitiesRemotable(final Unmarshaler unmarshaler) throws IOException {
        // The superclass part must be read first because marshal writes it first.
        super(unmarshaler);
        identityIds = unmarshaler.readList();
        identityFingerprints = unmarshaler.readList();
        verify();
    }

    public void marshal(final Marshaler marshaler) throws IOException {
        // Checks run before the superclass part is written, so a bad request writes nothing from
        // this method.
        verify();
        super.marshal(marshaler);
        marshaler.writeList(identityIds);
        marshaler.writeList(identityFingerprints);

    }

    protected void verify() {
        Verify.state(identityIds != null, "Identity id list cannot be null");
        Verify.state(identityFingerprints != null, "Identity fingerprint list cannot be null");
        // Example: ids [a, b] with fingerprints [7] fail this check, because entries are matched
        // by index.
        Verify.state(identityIds.size() == identityFingerprints.size(),
                "identity id list must be same lengt as identit fingerprint list");
    }


    @Override
    public int getMarshalingType() {
        return FACTORY.getMarshalingType();
    }

    public List getIdentityIds() {
        return identityIds;
    }

    public void setIdentityIds(final List identityIds) {
        this.identityIds = identityIds;
    }

    public List getIdentityFingerprints() {
        return identityFingerprints;
    }

    public void setIdentityFingerprints(final List identityFingerprints) {
        this.identityFingerprints = identityFingerprints;
    }

    public String toLogString() {
        // Prefixes the superclass's log text and prints both lists in full.
        return new StringBuffer("RefreshIdentities ").append(toSuperLogString()).append(" ids=").append(
                identityIds).append(" fingerprints=").append(identityFingerprints).toString();
    }

}
