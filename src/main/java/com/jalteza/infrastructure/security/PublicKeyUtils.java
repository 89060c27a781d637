package com.jalteza.infrastructure.security;

import com.jalteza.exception.ApplicationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

/**
 * Utility class for converting <code>RSAPublicKey<code>
 * instances to and from <code>byte[]</code>.
 *
 * 
 */
public class PublicKeyUtils {
	
	/**
	 * Uses the SHA1withRSA algorithm with the
	 * specified public key to validate <code>signeddata</code> 
	 * against <code>signature</code>
	 * 
	 * @param signature <code>byte[]</code> representation of the signature 
	 * 	 produced by signing <code>signeddata</code> with a private 
	 *   (not public) key.
	 * @param signeddata <code>byte[]</code> representation of the data which
	 *   was signed (digitally) by a private (not public) key.
	 * @param keybytes <code>byte[]</code> representation of the RSA public key
	 *   associated with the private key that signed <code>signeddata</code>.
	 * @return <code>true</code> if the signature is valid (IE, the signature can 
	 *       be verified by the specified public key), <code>false</code> otherwise.
	 * @throws ApplicationException If the key cannot be read or the signature
	 *   cannot be validated for any reason.
	 */
	public static final boolean validate(byte[] signature, byte[] signeddata, byte[] keybytes)
	  throws ApplicationException {
		// The key bytes are decoded before any signature work, so malformed key bytes fail as
		// ApplicationException before verification starts.
		return validate(signature, signeddata, deSerializePublicKey(keybytes));
	}
	
	/**
	 * Uses the SHA1withRSA algorithm with
	 * <code>key</code> to validate <code>signeddata</code> 
	 * against <code>signature</code>
	 * 
	 * @param signature <code>byte[]</code> representation of the signature 
	 * 	 produced by signing <code>signeddata</code> with a private 
	 *   (not public) key.
	 * @param signeddata <code>byte[]</code> representation of the data which
	 *   was signed (digitally) by a private (not public) key.
	 * @param key the RSA public key
	 *   associated with the private key that signed <code>signeddata</code>.
	 * @return <code>true</code> if the signature is valid (IE, the signature can 
	 *       be verified by the specified public key), <code>false</code> otherwise.
	 * @throws ApplicationException If the signature cannot be validated for any reason.
	 * @throws IllegalArgumentException If <code>key</code> is <code>null</code>
	 *   or not an RSA public key.
	 */
	public static final boolean validate(byte[] signature, byte[] signeddata, PublicKey key)
	  throws ApplicationException {
		// This check sits outside the try, so a wrong key type reaches the caller as
		// IllegalArgumentException and is not wrapped in ApplicationException.
		if (key == null || !(key instanceof RSAPublicKey)) {
			throw new IllegalArgumentException("Error, public key param must be non-NULL RSA public key");
		}
		try {
			// The signer must have used SHA1withRSA too; a signature made with a different digest
			// will not verify.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signeddata);
			// A well-formed signature that does not match returns false. Badly encoded signature
			// bytes throw SignatureException, which the catch below turns into
			// ApplicationException.
			return sig.verify(signature);
		} catch(Exception ex) {
			throw new ApplicationException("Error, unable to generate signature: " + ex, ex);
		}		
	}
	
	/**
	 * Returns a <code>byte[]</code> representation of <code>key<code>.
	 * 
	 * @param key <code>java.security.interfaces.RSAPublicKey<code> to
	 *   serialize into <code>byte[]</code>.
	 * @return <code>byte[]</code> constructed from <code>key<code>.
	 * @throws ApplicationException If the serialization fails for any reason.
	 * @throws IllegalArgumentException if <code>key</code> is <code>null</code>
	 *   or not an instance of <code>java.security.interfaces.RSAPublicKey</code>.
	 */
	public static final byte[] serializePublicKey(PublicKey key)
	  throws ApplicationException {
		if (key == null || !(key instanceof RSAPublicKey)) {
			throw new IllegalArgumentException("Key cannot be null and must be an RSA public key");
		}
		DataOutputStream dout = null;
		try {
			RSAPublicKey rsapublic = (RSAPublicKey)key;
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			dout = new DataOutputStream(bout);			
			// Wire format is the modulus and then the exponent, each as a 4-byte big-endian length
			// followed by the BigInteger bytes. deSerializePublicKey reads them back in the same
			// order. For example, exponent 65537 is written as 00 00 00 03 01 00 01.
			writeBigInteger(dout, rsapublic.getModulus());
			writeBigInteger(dout, rsapublic.getPublicExponent());
			dout.flush();
			dout.close();		
			
			// ByteArrayOutputStream keeps its contents after the wrapping stream is closed, so
			// toByteArray still returns everything written.
			return bout.toByteArray();
		} catch(IOException ie) {
			throw new ApplicationException("Error, unable to write public key: " + ie, ie);
		} finally {
			if (dout != null) {
				try {
					dout.close();
				} catch(Exception ex) {
					// IGNORE					
				}
			}
		}
	}
	
	/**
	 * Returns a <code>PublicKey</code> instance that is the result of
	 * de-serializing <code>bytes<code> into a <code>PublicKey</code>
	 * instance.
	 *
	 * @param bytes <code>byte[]</code> representation of a <code>PublicKey</code> 
	 *   instance previously serialized by <code>serializePublicKey(...)<code>.
	 * @return <code>PublicKey</code> instance representing the result 
	 *   of de-serializing <code>bytes</code>.
	 * @throws ApplicationException If the de-serialization fails for any reason.
	 */
	public static final PublicKey deSerializePublicKey(byte[] bytes)
	  throws ApplicationException {
		try {			
			// A null array throws NullPointerException here, and empty or truncated input throws
			// EOFException while reading. The catch below wraps both as ApplicationException.
			ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
			DataInputStream din = new DataInputStream(bin);
			// Java evaluates arguments left to right, so the first read is the modulus and the
			// second is the exponent, matching the write order.
			RSAPublicKeySpec keyspec = new RSAPublicKeySpec(
			  readBigInteger(din),
			  readBigInteger(din));
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory.generatePublic(keyspec);			
		} catch(Exception ie) {
			throw new ApplicationException("Error, uanble to read public key: " + ie, ie);
		}
	}	
	
	final static BigInteger readBigInteger(DataInputStream din)
	  throws IOException {
		// Asserts only run with -ea; otherwise a null stream fails on the first read.
		assert(din != null);
		// The length prefix sizes the buffer, and readFully throws EOFException if fewer bytes
		// remain.
		int blen = din.readInt();
		byte[] bytes = new byte[blen];
		din.readFully(bytes);
		// Two's-complement decoding is the inverse of toByteArray, so the sign byte is kept. A
		// 2048-bit modulus arrives as 257 bytes with a leading zero.
		return new BigInteger(bytes);
	}
	
	final static void writeBigInteger(DataOutputStream dout, BigInteger bint)
	  throws IOException {
		assert(dout != null);
		assert(bint != null);
		byte[] bytes = bint.toByteArray();
		dout.writeInt(bytes.length);
		dout.write(bytes);
	}
	
	
}
