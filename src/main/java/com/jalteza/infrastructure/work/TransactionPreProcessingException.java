package com.jalteza.infrastructure.work;

/**
 * Signals that an exception occurred during the pre processing phase of the
 * transaction.  Concurrency model varies, of which some may not be able to
 * function during this transaction state.
 * 
 * It is NOT recommended to blindly retry upon receipt of this exception.  Instead,
 * depending on need, form proper mechanisms to deal with the exception.
 */

public class TransactionPreProcessingException
    extends UnitOfWorkException {

    /**
     * Constructs a TransactionPreProcessingException with an explanatory message.
     * 
     * @param message a descriptive explanation of the exceptional condition.
     */

    public TransactionPreProcessingException(
            String message) {
        // Raised from preProcessingForCommit before any service transaction begins. Commit then
        // disposes the unit of work without calling any abort step.
        super(message);
    }

    /**
     * Constructs a TransactionPreProcessingException with an explanatory message
     * and causing exception.
     * 
     * @param message a descriptive explanation of the exceptional condition.
     * @param cause the exception causing this exceptional condition.
     */

    public TransactionPreProcessingException(
            String message, 
            Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a TransactionPreProcessingException with a causing exception but no message.
     * 
     * @param cause the exception causing this exceptional condition.
     */

    public TransactionPreProcessingException(
            Throwable cause) {
        // Wraps the ApplicationException thrown by the first workable that failed its pre-state.
        // Later workables were not visited.
        super(cause);
    }

}
