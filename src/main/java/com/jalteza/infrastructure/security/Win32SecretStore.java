package com.jalteza.infrastructure.security;

import com.jalteza.infrastructure.InfrastructureContext;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.os.windows.Win32;
import com.jalteza.infrastructure.os.windows.Win32Impl;

import org.apache.log4j.Logger;

/**
 * Implementation of <code>SecretStore</code> which relies upon native
 * Win32 support to encrypt and decrypt secrets.
 *
 * <p>
 * <strong>Unsuported</strong> on users running non-Win32 systems.
 * </p>
 *
 */
public class Win32SecretStore extends ManagedLifeCycleImpl implements SecretStore {
		
	private static final Logger logger = Logger.getLogger(Win32SecretStore.class);
	
	private Win32 win32 = new Win32Impl();
	
	public Win32SecretStore(InfrastructureContext context) {
		super();
	}
	
	/**
	 * Both directions go through the same Win32 instance; the store adds no framing of its own
	 * around the native output.
	 */
	public byte[] encrypt(byte[] plain) {
		return win32.encryptUserWin32(plain);
	}
	
	public byte[] decrypt(byte[] cipher) {
		return win32.decryptUserWin32(cipher);
	}
	
	/**
	 * The interface is the registration key, so code asking for a SecretStore need not name this
	 * Windows-only class.
	 */
	public Class getRegistrationKey() {
		return SecretStore.class;
	}	
		
}
