/*
 * WorkException subtype whose constructors forward a message, a cause or both unchanged, so
 * persistence failures travel wherever WorkException is declared or caught.
 */
package com.jalteza.domain.persistence;

/**
 * A failure of the persistence service.
 */
public class PersistenceException extends com.jalteza.infrastructure.work.WorkException {

    public PersistenceException(String message) {
        super(message);
    }

    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }

    public PersistenceException(Throwable cause) {
        super(cause);
    }
}
