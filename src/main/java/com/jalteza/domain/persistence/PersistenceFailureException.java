/*
 * Unchecked, being a RuntimeException, so methods can throw it without declaring it. Its
 * constructors forward a message, a cause or both unchanged.
 */
package com.jalteza.domain.persistence;

/**
 * An unexpected failure of the persistence store.
 */
public class PersistenceFailureException extends RuntimeException {

    public PersistenceFailureException(String message) {
        super(message);
    }

    public PersistenceFailureException(String message, Throwable cause) {
        super(message, cause);
    }

    public PersistenceFailureException(Throwable cause) {
        super(cause);
    }
}
