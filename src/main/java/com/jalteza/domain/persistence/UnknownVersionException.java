package com.jalteza.domain.persistence;

/**
 * The database carries a schema version that this program does not know.
 */
public class UnknownVersionException extends PersistenceException {

    public UnknownVersionException(String message) {
        super(message);
    }

    public UnknownVersionException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnknownVersionException(Throwable cause) {
        super(cause);
    }
}
