/*
 * Signals a failed edit-key change; its three constructors pass a message, a cause, or both
 * straight to DocumentManagerException.
 */
package com.jalteza.domain.document;

public class EditKeyChangeFailedException extends DocumentManagerException {

	public EditKeyChangeFailedException(String message) {
		super(message);
		
	}

	public EditKeyChangeFailedException(Throwable cause) {
		super(cause);
		
	}

	public EditKeyChangeFailedException(String message, Throwable cause) {
		super(message, cause);
		
	}

	

}
