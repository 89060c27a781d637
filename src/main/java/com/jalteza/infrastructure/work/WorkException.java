package com.jalteza.infrastructure.work;

/**
 * A failure while doing a unit of work.
 */
public class WorkException extends com.jalteza.exception.ApplicationException {

    public WorkException(String message) {
        super(message);
    }

    public WorkException(String message, Throwable cause) {
        super(message, cause);
    }

    public WorkException(Throwable cause) {
        super(cause);
    }
}
