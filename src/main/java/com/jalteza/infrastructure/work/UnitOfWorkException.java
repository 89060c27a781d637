package com.jalteza.infrastructure.work;

/**
 * A failure of a unit of work's commit or of one of its workables.
 */
public class UnitOfWorkException extends WorkException {

    public UnitOfWorkException(String message) {
        super(message);
    }

    public UnitOfWorkException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnitOfWorkException(Throwable cause) {
        super(cause);
    }

    /**
     * Whether the failed work may be tried again; subclasses for passing conditions say yes.
     */
    public boolean isOkToRetry() {
        return false;
    }
}
