/*
 * Wraps a java.security PublicKey for the PUBLIC_KEY_DTO type code. The key is either built from
 * serialized bytes by PublicKeyUtils, passed in directly, or rebuilt on read from an RSA modulus
 * and exponent through the standard KeyFactory. marshal casts to RSAPublicKey, so only RSA keys
 * can be written; other key types throw ClassCastException. Equality and hashing delegate to the
 * wrapped key.
 */
package com.jalteza.domain.identity.remotable;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;
import com.jalteza.infrastructure.network.remotable.RemotableTypes;
import com.jalteza.infrastructure.security.PublicKeyUtils;
import com.jalteza.util.ObjectUtils;
import com.jalteza.util.Verify;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;

public class PublicKeyRemotable implements Remotable {

    private PublicKey publicKey;


    public static final RemotableFactory FACTORY = new RemotableFactoryImpl(RemotableTypes.PUBLIC_KEY_DTO) {
        @Override
        public Remotable unmarshal(final Unmarshaler unmarshaler) throws IOException {
            return new PublicKeyRemotable(unmarshaler);
        }
    };

    public PublicKeyRemotable(final byte[] publicKeyBytes) throws ApplicationException {
        this.publicKey = PublicKeyUtils.deSerializePublicKey(publicKeyBytes);
    }

    /**
     * No null check here; a null key is caught by verify at marshal.
     */
    public PublicKeyRemotable(final PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    private PublicKeyRemotable(final Unmarshaler unmarshaler) throws IOException {
        unmarshal(unmarshaler);
    }

    @Override
    public int getMarshalingType() {
        return FACTORY.getMarshalingType();
    }

    // Written as RSA modulus followed by public exponent.
    @Override
    public void marshal(final Marshaler marshaler) throws IOException {

        // Runs before the cast so that a missing key is reported by verify and not as a
        // NullPointerException.
        verify();
        marshaler.writeBigInteger(((RSAPublicKey) this.publicKey).getModulus());
        marshaler.writeBigInteger(((RSAPublicKey) this.publicKey).getPublicExponent());
    }

    protected void unmarshal(final Unmarshaler unmarshaler) throws IOException {
        try {
            // Reads the modulus first and then the exponent, matching marshal.
            BigInteger mod = unmarshaler.readBigInteger();
            BigInteger exp = unmarshaler.readBigInteger();

            KeySpec rsaSpec = new RSAPublicKeySpec(mod, exp);
            KeyFactory rsaFactory = KeyFactory.getInstance("RSA");
            // A bad modulus or exponent makes generatePublic throw InvalidKeySpecException, which
            // the handler below turns into an IOException.
            this.publicKey = (RSAPublicKey) rsaFactory.generatePublic(rsaSpec);
        } catch (IOException ie) {
            // Read failures keep their IOException type unchanged.
            throw ie;
        } catch (Exception e) {
            // Other failures become an IOException carrying only the original exception's text,
            // not the exception itself as cause.
            throw new IOException(new StringBuffer().append("Invalid RSA public key data: ").append(e).toString());
        }
    }

    public void verify() {
        Verify.state(publicKey != null, "Public key cannot be null");
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public boolean equals(final Object obj) {
        if (obj == null || !(obj instanceof PublicKeyRemotable))
            return false;
        // Two wrappers are equal when their keys are equal according to the key classes' own
        // equals.
        return ObjectUtils.equals(this.publicKey, ((PublicKeyRemotable) obj).publicKey);
    }

    public int hashCode() {
        return publicKey == null ? 0 : publicKey.hashCode();
    }

    /**
     * Logs only the type name, so no key material appears in logs.
     */
    public String toLogString() {		
		return RemotableTypes.getTypeName(getMarshalingType());
	}
}
