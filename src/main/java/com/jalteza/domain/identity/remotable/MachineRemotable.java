/*
 * Carries one machine record for the MACHINE_ENTITY type code: id, status, alias, address, a
 * nested PublicKeyRemotable and a fingerprint. marshal and the private Unmarshaler constructor
 * handle fields in the same order, and the key goes through writeObject and readObject so it
 * travels as its own remotable. verify requires id, status, alias and key, but not address.
 * Equality and hashing cover every field except the fingerprint.
 */
package com.jalteza.domain.identity.remotable;

import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;
import com.jalteza.infrastructure.network.remotable.RemotableTypes;
import com.jalteza.util.ObjectUtils;
import com.jalteza.util.Verify;

import java.io.IOException;

public class MachineRemotable implements Remotable {

    private Identifier        machineId;
    private String            status;
    private String            alias;
    /**
     * New instances start with an empty address; unmarshaling overwrites it with whatever
     * readString returns.
     */
    private String            address   = "";
    private PublicKeyRemotable publicKey;
    private int               fingerprint;

    public static final RemotableFactory FACTORY = new RemotableFactoryImpl(RemotableTypes.MACHINE_ENTITY) {

        @Override
        public Remotable unmarshal(final Unmarshaler unmarshaler) throws IOException {
            return new MachineRemotable(unmarshaler);
        }
    };

    /**
     * Leaves every field but address null, so id, status, alias and key must be set before
     * marshal.
     */
    public MachineRemotable() {
    }

    @Override
    public int getMarshalingType() {
        return FACTORY.getMarshalingType();
    }

    @Override
    public void marshal(final Marshaler marshaler) throws IOException {
        verify();
        marshaler.writeIdentifier(machineId);
        marshaler.writeString(status);
        marshaler.writeString(alias);
        marshaler.writeString(address);
        // Written as a nested object, so the key's own marshal, including its verify, runs inside
        // this one.
        marshaler.writeObject(publicKey);
        marshaler.writeInt(fingerprint);
    }

    /**
     * Reads in the same order marshal writes; any change must be made in both places.
     */
    private MachineRemotable(final Unmarshaler unmarshaler) throws IOException {
        machineId = unmarshaler.readIdentifier();
        status = unmarshaler.readString();
        alias = unmarshaler.readString();
        address = unmarshaler.readString();        
        // If the stream holds another remotable type at this position, the cast throws
        // ClassCastException.
        publicKey = (PublicKeyRemotable) unmarshaler.readObject();
        fingerprint = unmarshaler.readInt();
        verify();
    }

    /**
     * Address is not checked, so setAddress(null) still passes.
     */
    public void verify() {
        Verify.state(machineId != null, "Machine identifier cannot be null");
        Verify.state(status != null, "Machine status cannot be null");
        Verify.state(alias != null, "machine alias cannot be null");
        Verify.state(publicKey != null, "machine public key cannot be null");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj != null && obj instanceof MachineRemotable) {
            MachineRemotable cmp = (MachineRemotable) obj;
            // The fingerprint is left out, so two records that differ only by it compare equal.
            return ObjectUtils.equals(machineId, cmp.machineId) && ObjectUtils.equals(status, cmp.status)
                    && ObjectUtils.equals(alias, cmp.alias) && ObjectUtils.equals(address, cmp.address)
                    && ObjectUtils.equals(publicKey, cmp.publicKey);
        } else
            return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields as equals, with hashOf mapping null to 0; the key's part
        // comes from PublicKeyRemotable.hashCode.
        int result = hashOf(machineId);
        result = 31 * result + hashOf(status);
        result = 31 * result + hashOf(alias);
        result = 31 * result + hashOf(address);
        return 31 * result + hashOf(publicKey);
    }

    private static int hashOf(final Object value) {
        return value == null ? 0 : value.hashCode();
    }

    public Identifier getMachineId() {
        return machineId;
    }

    public void setMachineId(final Identifier machineId) {
        this.machineId = machineId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(final String alias) {
        this.alias = alias;
    }

    public PublicKeyRemotable getPublicKeyRemotable() {
        return publicKey;
    }

    public void setPublicKeyRemotable(final PublicKeyRemotable publicKey) {
        this.publicKey = publicKey;
    }

    public int getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(final int fingerprint) {
        this.fingerprint = fingerprint;
    }

    public String toLogString() {
        String publicKeyStr;
        // Logs only the length of the encoded key, never its bytes; each null link, including a
        // null encoding, prints "null". For example, an encoding of 162 bytes logs "publicKey=162
        // bytes".
        if (publicKey == null || publicKey.getPublicKey() == null || publicKey.getPublicKey().getEncoded() == null)
            publicKeyStr = "null";
        else
            publicKeyStr = new StringBuffer().append(publicKey.getPublicKey().getEncoded().length).append(" bytes")
                    .toString();
        return new StringBuffer("Machine machineId=").append(machineId).append(" status=").append(status).append(
                " alias=").append(alias).append(" address=").append(address).append(" publicKey=").append(publicKeyStr)
                .append(" fingerprint=").append(fingerprint).toString();

    }

}
