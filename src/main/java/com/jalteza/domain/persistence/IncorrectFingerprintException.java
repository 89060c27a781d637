package com.jalteza.domain.persistence;

/**
 * Exception thrown when an attempt is made to persist a data object that does not
 * contain the fingerprint of the original object.
 */
public class IncorrectFingerprintException extends PersistenceException {

	/**
	 * All constructors only forward to PersistenceException. The type adds no state, only
	 * something distinct to catch.
	 */
	public IncorrectFingerprintException(String msg){
		super(msg);
	}

	public IncorrectFingerprintException(String message, Throwable cause) {
		super(message, cause);
	}

	public IncorrectFingerprintException(Throwable cause) {
		super(cause);
	}

}
