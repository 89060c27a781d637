package com.jalteza.domain.persistence;

/**
 * Exception thrown when an attempt is made to persist a data object that does not
 * contain the version of the original object.
 */
public class IncorrectVersionException extends PersistenceException {

	/**
	 * All constructors only forward to PersistenceException. The type adds no state.
	 */
	public IncorrectVersionException(String msg){
		super(msg);
	}

	public IncorrectVersionException(String message, Throwable cause) {
		super(message, cause);
	}

	public IncorrectVersionException(Throwable cause) {
		super(cause);
	}

}
