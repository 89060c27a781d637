package com.jalteza.infrastructure.work;

/**
 * A unit of work failed and its transaction was aborted.
 */
public class TransactionAbortedException extends UnitOfWorkException {

    public TransactionAbortedException(String message) {
        super(message);
    }

    public TransactionAbortedException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransactionAbortedException(Throwable cause) {
        super(cause);
    }
}
