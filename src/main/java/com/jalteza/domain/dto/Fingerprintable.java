package com.jalteza.domain.dto;

/**
 * Interface defining the basic methods that a fingerprintable entity should
 * implement.
 */
public interface Fingerprintable {

	/**
	 * Returns the fingerprint of the instance.
	 * 
	 * @return Fingerprint of the instance
	 */
	public int getFingerprint();

	/**
	 * Sets the fingerprint of the instance.
	 * 
	 * @param fingerprint
	 *            Fingerprint of the instance
	 */
	public void setFingerprint(int fingerprint);

}
