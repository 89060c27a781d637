/*
 * encrypt and decrypt are inverses that share crypt, which builds a fresh Cipher per call from the
 * fixed key and the given IV. decrypt takes the IV back from the first 16 bytes of its input.
 * getRegistrationKey names SecretStore as this component's key.
 */
package com.jalteza.infrastructure.security;

import com.jalteza.exception.SystemFailureException;
import com.jalteza.infrastructure.InfrastructureContext;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implementation of <code>SecretStore</code> that needs no native support:
 * secrets are encrypted with AES under a fixed key, each with a random
 * initialization vector stored in front of the cipher text.
 */
public class SimpleSecretStore extends ManagedLifeCycleImpl implements SecretStore {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	/**
	 * The AES block size, which the IV length must equal for CBC.
	 */
	private static final int IV_LENGTH = 16;

	private static final SecretKeySpec KEY = new SecretKeySpec(new byte[] {
		(byte) 0x4d, (byte) 0x78, (byte) 0x1A, (byte) 0x59, (byte) 0x60, (byte) 0x7D, (byte) 0x0C, (byte) 0x03,
		(byte) 0x36, (byte) 0x71, (byte) 0x5C, (byte) 0x59, (byte) 0x52, (byte) 0xad, (byte) 0x88, (byte) 0x1d
	}, "AES");

	private final SecureRandom random = new SecureRandom();

	public SimpleSecretStore(InfrastructureContext context) {
		super();
	}

	public byte[] encrypt(byte[] plain) {
		byte[] iv = new byte[IV_LENGTH];
		// A new random IV per call means that encrypting the same secret twice gives different
		// bytes.
		random.nextBytes(iv);
		byte[] cipherText = crypt(Cipher.ENCRYPT_MODE, iv, plain, 0, plain.length);
		// PKCS5 padding always adds 1 to 16 bytes: a 20-byte secret gives 32 cipher bytes and a
		// 48-byte result, while an empty secret gives 16 and 32.
		byte[] result = new byte[IV_LENGTH + cipherText.length];
		System.arraycopy(iv, 0, result, 0, IV_LENGTH);
		System.arraycopy(cipherText, 0, result, IV_LENGTH, cipherText.length);
		return result;
	}

	public byte[] decrypt(byte[] cipher) {
		byte[] iv = new byte[IV_LENGTH];
		// Input shorter than 16 bytes fails here with an index exception before any decryption.
		System.arraycopy(cipher, 0, iv, 0, IV_LENGTH);
		return crypt(Cipher.DECRYPT_MODE, iv, cipher, IV_LENGTH, cipher.length - IV_LENGTH);
	}

	private static byte[] crypt(int mode, byte[] iv, byte[] input, int offset, int length) {
		try {
			// A new Cipher per call, so concurrent calls share no cipher state.
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, KEY, new IvParameterSpec(iv));
			return cipher.doFinal(input, offset, length);
		} catch (GeneralSecurityException e) {
			// A wrong key, altered data or bad padding is rethrown here as a
			// SystemFailureException that names the operation.
			throw new SystemFailureException("Unable to " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " secret", e);
		}
	}

	public Class getRegistrationKey() {
		return SecretStore.class;
	}

}
