/*
 * Signals a failed action tied to a document file, with a message and an optional cause.
 */
package com.jalteza.infrastructure.ui.exception;

public class ActionDocumentFileException extends ActionException {
	public ActionDocumentFileException(String message) {
		super(message);
	}

	public ActionDocumentFileException(String message, Throwable cause) {
		super(message, cause);
	}
}
