/*
 * Checked ApplicationException subtype whose three constructors pass a message, a cause or both
 * unchanged to the superclass, letting callers catch these failures by type.
 */
package com.jalteza.domain.document;

import com.jalteza.exception.ApplicationException;

/**
 * A failure of the document manager's own rules.
 */
public class DocumentManagerException extends ApplicationException {

	public DocumentManagerException(String message) {
		super(message);
	}

	public DocumentManagerException(Throwable cause) {
		super(cause);
	}

	public DocumentManagerException(String message, Throwable cause) {
		super(message, cause);
	}
}
