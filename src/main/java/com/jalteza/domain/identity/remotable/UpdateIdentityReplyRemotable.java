/*
 * Carries the answer to an identity update: a license expiry time as a long and an int
 * fingerprint. It implements Remotable directly, without the authenticated superclass, so no
 * sender data precedes its fields. marshal writes the long and then the int. The private
 * constructor, reachable only through FACTORY under UPDATE_IDENTITY_REPLY, reads them in that
 * order.
 */
package com.jalteza.domain.identity.remotable;

import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;
import com.jalteza.infrastructure.network.remotable.RemotableTypes;

import java.io.IOException;
import java.util.Date;

public class UpdateIdentityReplyRemotable implements Remotable {
    private long licenseExpireTime;
    private int fingerprint;

    public static final RemotableFactory FACTORY = new RemotableFactoryImpl
    (RemotableTypes.UPDATE_IDENTITY_REPLY) {
        public Remotable unmarshal(Unmarshaler u) throws IOException {
            return new UpdateIdentityReplyRemotable(u);
        }
    };

    public UpdateIdentityReplyRemotable(long licenseExpireTime, int fingerprint) {
        this.licenseExpireTime = licenseExpireTime;
        this.fingerprint = fingerprint;
    }

    /**
     * Has no verify step, because both fields are primitives and cannot be null.
     */
    private UpdateIdentityReplyRemotable(Unmarshaler u) throws IOException {
        this.licenseExpireTime = u.readLong();
        this.fingerprint = u.readInt();
    }

    public void marshal(Marshaler m) throws IOException {
        m.writeLong(this.licenseExpireTime);
        m.writeInt(this.fingerprint);
    }

	public int getMarshalingType() {
		return FACTORY.getMarshalingType();
	}

	public long getLicenseExpireTime() {
		return this.licenseExpireTime;
	}

	public int getFingerprint() {
		return this.fingerprint;
	}

	/**
	 * new Date reads licenseExpireTime as milliseconds since the epoch, so 0 would print as the
	 * start of 1970 UTC.
	 */
	public String toLogString() {
		return new StringBuffer()
			.append("UpdateIdentityReply ")
			.append("fingerprint=").append(this.fingerprint)
			.append(" licenseExpireTime=").append(new Date(this.licenseExpireTime))
			.toString();
	}
}
