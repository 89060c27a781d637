/*
 * Carries an authenticated update of a machine's details for an identity: the identity id, the
 * machine's version label, its label as alias, and its fingerprint. The client constructor takes
 * the first from the IdentityEntity and the rest from the MachineEntity. marshal writes superclass
 * data, id, version, alias and fingerprint. The FACTORY-backed constructor reads them back in that
 * order. verify checks only identityId, so version and alias may travel as null.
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

public class UpdateMachineRemotable extends AuthenticatedRemotable {

	private Identifier identityId;
	private String clientVersion;
	private String alias;
	private int fingerprint;

	/**
	 * Bound to UPDATE_MACHINE; incoming data of that type is decoded by the protected constructor.
	 */
	public static final RemotableFactory FACTORY = new RemotableFactoryImpl(
			RemotableTypes.UPDATE_MACHINE) {
		public Remotable unmarshal(Unmarshaler u) throws IOException {
			return new UpdateMachineRemotable(u);
		}
	};

	public UpdateMachineRemotable(KeyManager keyManager, MachineEntity clientMachine,
			IdentityEntity clientIdentity) throws ApplicationException {
		// The machine id identifies the sender to the authenticated superclass; it is not stored
		// again as a field here.
		super(clientMachine.getId(), keyManager);
		this.identityId = clientIdentity.getId();
		this.clientVersion = clientMachine.getVersionLabel();
		this.alias = clientMachine.getLabel();
		// The machine entity must implement Fingerprintable, or this cast throws
		// ClassCastException.
		this.fingerprint = ((Fingerprintable) clientMachine).getFingerprint();
	}

	protected UpdateMachineRemotable(Unmarshaler u) throws IOException {
		super(u);
		this.identityId = u.readIdentifier();
		this.clientVersion = u.readString();
		this.alias = u.readString();
		this.fingerprint = u.readInt();
		// Rejects a decoded message without an identity id; the other fields are taken as read.
		verify();
	}

	public void marshal(Marshaler m) throws IOException {
		// verify runs before super.marshal, so a null identity id stops marshaling before anything
		// is written.
		verify();
		super.marshal(m);
		m.writeIdentifier(this.identityId);
		m.writeString(this.clientVersion);
		m.writeString(this.alias);
		m.writeInt(this.fingerprint);
	}

	public int getMarshalingType() {
		return FACTORY.getMarshalingType();
	}

	protected void verify() {
		Verify.state(this.identityId != null, "Identity Id cannot be null");
	}

	/**
	 * Compares identity id, version, alias and superclass state; the fingerprint is ignored, so
	 * updates that differ only there compare equal.
	 */
	public boolean equals(Object anObject) {
		if (anObject != null && anObject instanceof UpdateMachineRemotable) {
			UpdateMachineRemotable cmp = (UpdateMachineRemotable) anObject;
			return ObjectUtils.equals(this.identityId, cmp.identityId)
					&& ObjectUtils.equals(this.clientVersion, cmp.clientVersion)
					&& ObjectUtils.equals(this.alias, cmp.alias) && super.equals(anObject);
		}
		return false;
	}

	public Identifier getIdentityId() {
		return identityId;
	}

	/**
	 * No null check here; a null set now fails only at verify when marshaling.
	 */
	public void setIdentityId(Identifier identityId) {
		this.identityId = identityId;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public int getFingerprint() {
		return fingerprint;
	}

	public void setFingerprint(int fingerprint) {
		this.fingerprint = fingerprint;
	}

	public String toLogString() {
		return new StringBuffer().append("UpdateMachine ").append(toSuperLogString())
				.append(" identityId=").append(identityId).append(" clientVersion=").append(
				clientVersion).append(" alias=").append(alias).append(" fingerprint=").append(
				fingerprint).toString();
	}
}
