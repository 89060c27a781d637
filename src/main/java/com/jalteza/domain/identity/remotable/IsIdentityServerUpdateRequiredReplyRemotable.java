/*
 * Wire form of IsIdentityServerUpdateRequiredResult for the IS_UPDATE_REQUIRED_REPLY type code.
 * Outgoing replies are built by copying an existing result. Incoming replies are built by the
 * private constructor, which sets the inherited package-private fields directly in marshal's
 * order: boolean, list, long. Unlike its parent, it requires a non-null contact list.
 */
package com.jalteza.domain.identity.remotable;

import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;
import com.jalteza.infrastructure.network.remotable.RemotableTypes;
import com.jalteza.util.Verify;

import java.io.IOException;

public class IsIdentityServerUpdateRequiredReplyRemotable extends IsIdentityServerUpdateRequiredResult implements
		Remotable {

	public static final RemotableFactory FACTORY = new RemotableFactoryImpl(RemotableTypes.IS_UPDATE_REQUIRED_REPLY) {
		@Override
		public Remotable unmarshal(final Unmarshaler unmarshaler)
				throws IOException {
			return new IsIdentityServerUpdateRequiredReplyRemotable(
					unmarshaler);
		}
	};

	/**
	 * A result with a null contact list is accepted here, but it fails verify when marshaled.
	 */
	public IsIdentityServerUpdateRequiredReplyRemotable(
			final IsIdentityServerUpdateRequiredResult result) {
		super(result);

	}

	/**
	 * Implicitly uses the parent's package-private no-arg constructor, which is reachable only
	 * because both classes share a package.
	 */
	private IsIdentityServerUpdateRequiredReplyRemotable(
			final Unmarshaler unmarshaler) throws IOException {
		this.localUpdateRequired = unmarshaler.readBoolean();
		this.contactsRequiringUpdate = unmarshaler.readList();
		// Read as raw epoch milliseconds; the parent's getter wraps the value in a Date.
		this.licenseExpireTime = unmarshaler.readLong();
		verify();
	}

	public int getMarshalingType() {
		return FACTORY.getMarshalingType();
	}

	public void marshal(final Marshaler marshaler) throws IOException {
		verify();
		marshaler.writeBoolean(this.localUpdateRequired);
		marshaler.writeList(this.contactsRequiringUpdate);
		marshaler.writeLong(this.licenseExpireTime);
	}

	/**
	 * Stricter than the parent, whose contact list may be null. An empty list passes this check.
	 */
	public void verify() {
		Verify.state(this.contactsRequiringUpdate != null,
				"Contacts to update cannot be null");
	}

	@Override
	public String toLogString() {
		// Goes through the getters, so the license time is logged as a Date rather than as
		// milliseconds.
		return new StringBuffer("IsIdentityServerUpdateRequiredReply").append(
				" localUpdateRequired=").append(isLocalUpdateRequired()).append(
				" licenseExpireTime=").append(getLicenseExpireTime()).append(
				" contactsRequiringUpdate=").append(
				getContactsRequiringUpdate()).toString();
	}

}
