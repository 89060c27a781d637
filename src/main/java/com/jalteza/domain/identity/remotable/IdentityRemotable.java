/*
 * Carries one identity record over the wire: identifier, email, proposed email, status, display
 * name, short name and fingerprint. FACTORY ties the class to the FIND_IDENTITY_REPLY type code
 * and rebuilds an instance through the private Unmarshaler constructor, which reads fields in the
 * same order that marshal writes them. verify runs after every read and before every write, so id,
 * email, display name and short name are checked in both directions. Equality and hashing leave
 * out the proposed email and the fingerprint.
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

public class IdentityRemotable implements Remotable {

    private Identifier identityId;
    private String     email;
    /**
     * Proposed email and status are not checked by verify, so either may be null on the wire.
     */
    private String     proposedEmail;
    private String     status;
    private String     displayName;
    private String     shortName;
    /**
     * The fingerprint is marshaled but plays no part in equals or hashCode.
     */
    private int        fingerprint;

    /**
     * getMarshalingType delegates to this factory, so the type code written and the one used to
     * pick this factory on read come from one place.
     */
    public static final RemotableFactory FACTORY = new RemotableFactoryImpl(RemotableTypes.FIND_IDENTITY_REPLY) {
        @Override
        public Remotable unmarshal(final Unmarshaler unmarshaler) throws IOException {
            return new IdentityRemotable(unmarshaler);
        }

    };

    /**
     * Leaves every reference field null, so the four required fields must be set before marshal
     * can pass verify.
     */
    public IdentityRemotable() {
    }

    /**
     * Field order here must match marshal exactly; swapping two readString calls would silently
     * put one string into another field.
     */
    private IdentityRemotable(final Unmarshaler unmarshaler) throws IOException {
        identityId = unmarshaler.readIdentifier();
        email = unmarshaler.readString();
        proposedEmail = unmarshaler.readString();
        status = unmarshaler.readString();
        displayName = unmarshaler.readString();
        shortName = unmarshaler.readString();
        fingerprint = unmarshaler.readInt();
        verify();
    }

    @Override
    public void marshal(final Marshaler marshaler) throws IOException {
        // The checks run before any field is written, so a record missing a required field writes
        // nothing from this method.
        verify();
        marshaler.writeIdentifier(identityId);
        marshaler.writeString(email);
        marshaler.writeString(proposedEmail);
        marshaler.writeString(status);
        marshaler.writeString(displayName);
        marshaler.writeString(shortName);
        marshaler.writeInt(fingerprint);
    }

    public int getMarshalingType() {
        return FACTORY.getMarshalingType();
    }

    /**
     * Only the four reference fields that setters assert on are checked here; the fingerprint is a
     * primitive and cannot be null.
     */
    protected void verify() {
        Verify.state(identityId != null, "Remotable identity id cannot be null");
        Verify.state(email != null, "Remotable identity email address cannot be null");
        Verify.state(displayName != null, "Remotable identity displayName cannot be null");
        Verify.state(shortName != null, "Remotable identity shortName cannot be null");
    }

    @Override
    public boolean equals(final Object obj) {
        // A null argument fails instanceof and returns false.
        if (obj instanceof IdentityRemotable) {
            IdentityRemotable cmp = (IdentityRemotable) obj;
            // Two records that differ only in proposed email or fingerprint compare equal.
            return ObjectUtils.equals(identityId, cmp.identityId) && ObjectUtils.equals(email, cmp.email)
                    && ObjectUtils.equals(status, cmp.status) && ObjectUtils.equals(displayName, cmp.displayName)
                    && ObjectUtils.equals(shortName, cmp.shortName);
        } else
            return false;
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, with 0 for null, so equal objects get equal hashes.
        // For example, with every field null the result is 0 at each step.
        int result = identityId == null ? 0 : identityId.hashCode();
        result = 31 * result + (email == null ? 0 : email.hashCode());
        result = 31 * result + (status == null ? 0 : status.hashCode());
        result = 31 * result + (displayName == null ? 0 : displayName.hashCode());
        result = 31 * result + (shortName == null ? 0 : shortName.hashCode());
        return result;
    }

    public Identifier getIdentityId() {
        return identityId;
    }

    public void setIdentityId(final Identifier identityId) {
        // The assert only runs with assertions enabled; otherwise a null is stored and is caught
        // by verify at the next marshal.
        assert identityId != null : "Attempt to set a null identity id on a remotable identity.";
        this.identityId = identityId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(final String email) {
        assert email != null : "Attempt to set a null email on a remotable identity.";
        this.email = email;
    }

    public String getProposedEmail() {
        return proposedEmail;
    }

    public void setProposedEmail(final String proposedEmail) {
        // No null check, because proposed email is optional.
        this.proposedEmail = proposedEmail;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(final String displayName) {
        assert displayName != null : "Attempt to set a null displayName on a remotable identity.";
        this.displayName = displayName;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(final String shortName) {
        assert shortName != null : "Attempt to set a null shortName on a remotable identity.";
        this.shortName = shortName;
    }

    public int getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(final int fingerprint) {
        this.fingerprint = fingerprint;
    }

    @Override
    public String toLogString() {
        // StringBuffer.append(Object) prints a null field as "null", so this is usable on records
        // that would fail verify.
        return new StringBuffer("Identity identityId=").append(identityId).append(" email=").append(email).append(
                " proposedEmail=").append(proposedEmail).append(" status=").append(status).append(" displayName=")
                .append(displayName).append(" shortName=").append(shortName).append(" fingerprint=").append(fingerprint)
                .toString();
    }

}
