package com.jalteza.infrastructure.security;

import com.jalteza.infrastructure.lifecycle.ManagedLifeCycle;

/**
 * Interface for a simple, secure secret storage service.
 * 
 */
public interface SecretStore extends ManagedLifeCycle {
	
	/**
	 * Returns a <code>byte[]</code> representing an encryption of the
	 * text represented by the specified <code>plain</code>.
	 * <p>
	 * This algorithm is convertable with <code>decrypt(...)</code>.
	 * </p>
	 * 
	 * @param plain <code>byte[]</code> representation of the secret
	 *   to encrypt.
	 * @return <code>byte[]</code> representation of the encrypted secret.
	 */
	byte[] encrypt(byte[] plain);
	
	/**
	 * Returns a <code>byte[]</code> representation of the secret 
	 * referenced by <code>cipher</code>.
	 * 
	 * @param cipher <code>byte[]</code> representation of the cipher text
	 *   to decrypt.
	 */
	byte[] decrypt(byte[] cipher);
	
}
