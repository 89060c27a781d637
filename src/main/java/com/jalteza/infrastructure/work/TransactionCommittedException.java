package com.jalteza.infrastructure.work;

/**
 * Signals that an exception occurred during the post processing phase of the
 * transaction.  Can occur in almost any concurrency model.
 * 
 * It is NOT recommended to blindly retry upon receipt of this exception.  Instead,
 * depending on need, form proper mechanisms to deal with the exception.
 */

public class TransactionCommittedException
    extends UnitOfWorkException {

    /**
     * Constructs a TransactionCommittedException with an explanatory message.
     * 
     * @param message a descriptive explanation of the exceptional condition.
     */

    public TransactionCommittedException(
            String message) {
        // Raised from postProcessingForCommit after every service has run commitTransactionState.
        // The data is already committed, so aborting or retrying cannot undo it.
        super(message);
    }

    /**
     * Constructs a TransactionCommittedException with an explanatory message
     * and causing exception.
     * 
     * @param message a descriptive explanation of the exceptional condition.
     * @param cause the exception causing this exceptional condition.
     */

    public TransactionCommittedException(
            String message, 
            Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a TransactionCommittedException with a causing exception but no message.
     * 
     * @param cause the exception causing this exceptional condition.
     */

    public TransactionCommittedException(
            Throwable cause) {
        // Carries only the post-processing failure. The commit's finally block has already
        // disposed the unit of work.
        super(cause);
    }

}
