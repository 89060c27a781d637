package com.jalteza.infrastructure.security;

import com.jalteza.infrastructure.lifecycle.ManagedLifeCycle;

import java.security.PublicKey;

public interface KeyManager extends ManagedLifeCycle {

   public boolean isOperational();

   /**
    * Returns the public key for this managed keystore.
    */
   public PublicKey getPublicKey();
   /**
    * Signs an array of bytes with the private key in the keystore.
    * @return A byte array containing the signature.
    */
   public byte[] sign(byte[] signdata);

   /**
    * Validates whether or not a signature matches a given data set.
    * @param sig The signature to be validated.
    * @param signedData The dataset over which we are checking the signature.
    * @param pubKey The public key associated with the signature.
    * @return True if all is validated. Otherwise false.
    */
   public boolean validate(byte[] sig, byte[] signedData, PublicKey pubKey);

   /**
    * Serializes the public key of this key manager.
    */
   public byte[] serializePublicKey();

	public byte[] serializePublicKey(PublicKey key);
   public PublicKey deSerializePublicKey(byte[] state);
   public byte[] getRandomBytes(int i);

}
