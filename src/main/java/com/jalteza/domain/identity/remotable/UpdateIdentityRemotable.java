/*
 * Carries an authenticated update of an identity's profile: email, license key, display name,
 * short name and an int fingerprint. The client constructor copies these values from an
 * IdentityEntity at construction time, so later changes to the entity are not reflected. On the
 * wire, the superclass data is followed by email, identity id, license key, display name, short
 * name and fingerprint. The unmarshaling constructor reads these in exactly that order, and
 * FACTORY, bound to UPDATE_IDENTITY, routes incoming data to it.
 */
package com.jalteza.domain.identity.remotable;

import com.jalteza.domain.dto.Fingerprintable;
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

public class UpdateIdentityRemotable extends AuthenticatedRemotable {

	/**
	 * Registered under UPDATE_IDENTITY; getMarshalingType returns this factory's type so both ends
	 * pick this class.
	 */
	public static final RemotableFactory FACTORY = new RemotableFactoryImpl(
			RemotableTypes.UPDATE_IDENTITY) {
		public Remotable unmarshal(Unmarshaler u) throws IOException {
			return new UpdateIdentityRemotable(u);
		}
	};
	private Identifier identityId;
	private String proposedEmail;
	private String licenseKey;
	private String displayName;
	private String shortName;
	/**
	 * Copied from the entity's Fingerprintable view and compared in equals, unlike the two name
	 * fields.
	 */
	private int fingerprint;

	public UpdateIdentityRemotable(KeyManager keyManager, MachineEntity clientMachine,
			IdentityEntity clientIdentity) throws ApplicationException {
		super(clientMachine.getId(), keyManager);
		this.identityId = clientIdentity.getId();
		this.proposedEmail = clientIdentity.getEmail();
		this.licenseKey = clientIdentity.getLicenseKey();
		this.displayName = clientIdentity.getDisplayName();
		this.shortName = clientIdentity.getShortName();
		// The entity must also implement Fingerprintable; otherwise this cast throws
		// ClassCastException and no remotable is built.
		this.fingerprint = ((Fingerprintable) clientIdentity).getFingerprint();
	}

	protected UpdateIdentityRemotable(Unmarshaler u) throws IOException {
		super(u);
		// The email is read before the identity id because marshal writes it first; both sides
		// must change together or every later field is misread.
		this.proposedEmail = u.readString();
		this.identityId = u.readIdentifier();
		this.licenseKey = u.readString();
		this.displayName = u.readString();
		this.shortName = u.readString();
		this.fingerprint = u.readInt();
		verify();
	}

	public void marshal(Marshaler m) throws IOException {
		super.marshal(m);
		// Here verify runs after super.marshal, so when a required field is null the superclass
		// part may already have been written to the stream.
		verify();
		m.writeString(proposedEmail);
		m.writeIdentifier(identityId);
		m.writeString(licenseKey);
		m.writeString(displayName);
		m.writeString(shortName);
		m.writeInt(fingerprint);
	}

	public int getMarshalingType() {
		return FACTORY.getMarshalingType();
	}

	/**
	 * The license key is not checked, so it may be null on the wire even though its setter asserts
	 * otherwise.
	 */
	protected void verify() {
		Verify.state(identityId != null, "Remotable identity id cannot be null");
		Verify.state(proposedEmail != null, "Remotable identity email address cannot be null");
		Verify.state(displayName != null, "Remotable identity displayName cannot be null");
		Verify.state(shortName != null, "Remotable identity shortName cannot be null");
	}

	/**
	 * Compares id, email, license key, fingerprint and superclass state. Two updates that differ
	 * only in display name or short name therefore compare equal.
	 */
	public boolean equals(Object anObject) {
		if (anObject != null && anObject instanceof UpdateIdentityRemotable) {
			UpdateIdentityRemotable cmp = (UpdateIdentityRemotable) anObject;
			return ObjectUtils.equals(identityId, cmp.identityId)
					&& ObjectUtils.equals(proposedEmail, cmp.proposedEmail)
					&& ObjectUtils.equals(licenseKey, cmp.licenseKey) && fingerprint == cmp.fingerprint
					&& super.equals(anObject);
		}
		return false;
	}

	public Identifier getIdentityId() {
		return identityId;
	}

	public void setIdentityId(Identifier identityId) {
		// Java assertions run only when enabled, for example with -ea. Without them a null is
		// accepted here and surfaces only at verify.
		assert identityId != null : "Attempt to set a null identity id on a remotable identity.";
		this.identityId = identityId;
	}

	public String getProposedEmail() {
		return proposedEmail;
	}

	public void setProposedEmail(String proposedEmail) {
		assert proposedEmail != null : "Attempt to set a null proposedEmail on a remotable identity.";
		this.proposedEmail = proposedEmail;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public void setLicenseKey(String licenseKey) {
		assert licenseKey != null : "Attempt to set a null licenseKey on a remotable identity.";
		this.licenseKey = licenseKey;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String dn) {
		assert dn != null : "Attempt to set a null displayName on a remotable identity.";
		this.displayName = dn;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String sn) {
		assert sn != null : "Attempt to set a null shortName on a remotable identity.";
		this.shortName = sn;
	}

	public int getFingerprint() {
		return fingerprint;
	}

	/**
	 * Any int is accepted, including zero, since verify does not look at it.
	 */
	public void setFingerprint(int fingerprint) {
		this.fingerprint = fingerprint;
	}

	public String toLogString() {
		return new StringBuffer().append("UpdateIdentity ").append(toSuperLogString())
				.append(" identityId=").append(identityId).append(" proposedEmail=").append(
				proposedEmail).append(" licenseKey=").append(licenseKey).append(" displayName=")
				.append(displayName).append(" shortName=").append(shortName).append(" fingerprint=")
				.append(fingerprint).toString();
	}

}
