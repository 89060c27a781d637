/*
 * Builds the IS_UPDATE_REQUIRED request from the client machine, the client identity and a list of
 * contact identities. Each contact becomes two entries at the same index of two parallel lists,
 * one holding its id and one holding its fingerprint. FACTORY reads the fields back in marshal's
 * order: identity fingerprint, machine id, id list, fingerprint list.
 */
package com.jalteza.domain.identity.remotable;

import com.jalteza.domain.dto.Fingerprintable;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.MachineEntity;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;
import com.jalteza.infrastructure.network.remotable.RemotableTypes;
import com.jalteza.util.Verify;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

// Tells the server the current contact set and its fingerprints so that contacts
// needing an update can be returned.
public class IsIdentityServerUpdateRequiredRemotable implements Remotable {

    /**
     * The fields have no access modifier, so any class in this package can read or replace them
     * directly.
     */
    int              identityFingerprint;
    Identifier       machineId;
    List             identityIds;
    List             identityFingerprints;

    public static final RemotableFactory FACTORY = new RemotableFactoryImpl(RemotableTypes.IS_UPDATE_REQUIRED) {
        @Override
        public Remotable unmarshal(final Unmarshaler unmarshaler) throws IOException {

            return new IsIdentityServerUpdateRequiredRemotable(unmarshaler);
        }
    };

    /**
     * Leaves machineId null, so verify rejects marshal until the field is set from within the
     * package.
     */
    protected IsIdentityServerUpdateRequiredRemotable() {
    }

    public IsIdentityServerUpdateRequiredRemotable(final MachineEntity clientMachine,
            final IdentityEntity clientIdentity, final List identities) {
        // Both entities are cast to Fingerprintable; an implementation that does not implement it
        // throws ClassCastException here.
        identityFingerprint = ((Fingerprintable) clientIdentity).getFingerprint();
        machineId = clientMachine.getId();

        // Both lists are created even when identities is null or empty, so this constructor never
        // leaves them null.
        identityIds = new LinkedList();
        identityFingerprints = new LinkedList();

        // Example: contacts A with fingerprint 7 and B with fingerprint 9 give ids [A.id, B.id]
        // and fingerprints [7, 9], kept in the same order.
        if (identities != null && !identities.isEmpty()) {
            Iterator iter = identities.iterator();
            while (iter.hasNext()) {
                IdentityEntity identity = (IdentityEntity) iter.next();
                identityIds.add(identity.getId());
                // The int is boxed because the raw list holds objects.
                identityFingerprints.add(new Integer(((Fingerprintable) identity).getFingerprint()));
            }
        }
    }

    /**
     * The lists are taken as readList returns them; nothing checks that they match in length.
     */
    protected IsIdentityServerUpdateRequiredRemotable(final Unmarshaler unmarshaler) throws IOException {
        identityFingerprint = unmarshaler.readInt();
        machineId = unmarshaler.readIdentifier();
        identityIds = unmarshaler.readList();
        identityFingerprints = unmarshaler.readList();
        verify();
    }

    public void marshal(final Marshaler marshaler) throws IOException {
        verify();
        marshaler.writeInt(identityFingerprint);
        marshaler.writeIdentifier(machineId);
        marshaler.writeList(identityIds);
        marshaler.writeList(identityFingerprints);
    }

    public int getMarshalingType() {
        return FACTORY.getMarshalingType();
    }

    /**
     * Only the machine id is checked; the lists, and whether their lengths match, are not.
     */
    public void verify() {
        Verify.state(machineId != null, "Machine identifier cannot be null");
    }

    public int getIdentityFingerprint() {
        return identityFingerprint;
    }

    public Identifier getMachineId() {
        return machineId;
    }

    /**
     * Returns the live list rather than a copy, so changes made by a caller alter what marshal
     * writes.
     */
    public List getIdentityFingerprints() {
        return this.identityFingerprints;
    }

    public List getIdentityIds() {
        return this.identityIds;
    }

    @Override
    public String toLogString() {
        return new StringBuffer("IsIdentityServerUpdateRequired machineId=").append(machineId).append(
                " identityFingerprint=").append(identityFingerprint).append(" identityIds=").append(identityIds)
                .append(" identityFingerprints=").append(identityFingerprints).toString();
    }

}
