/*
 * Signals a failure to access a file. It has no constructor that takes an error reply, so
 * getErrorMessage returns null and getErrorNumber returns 0.
 */
package com.jalteza.infrastructure.integration.internal;

/**
 * Error accessing a file
 */
public class AIFileAccessException extends AIException {

    public AIFileAccessException() {
    }

    public AIFileAccessException(String message) {
        super(message);
    }

    public AIFileAccessException(Throwable cause) {
        super(cause);
    }

    public AIFileAccessException(String message, Throwable cause) {
        super(message, cause);
    }

}
