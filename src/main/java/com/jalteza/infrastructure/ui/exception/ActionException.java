package com.jalteza.infrastructure.ui.exception;

import com.jalteza.exception.ApplicationException;

/**
 * Thrown by an action that failed to perform; the action executor reports it to the user.
 */
public class ActionException extends ApplicationException {

	public ActionException(String message) {
		super(message);
	}

	public ActionException(String message, Throwable cause) {
		super(message, cause);
	}
}
