package com.jalteza.infrastructure.work;

import com.jalteza.exception.ApplicationException;

/**
 * Signals that an attempt to abort the current unit of work has failed.  This
 * means failure to roll back data changes.  Can occur in almost any concurrency model. 
 *
 * It is NOT recommended to blindly retry upon receipt of this exception.  Instead,
 * depending on need, form proper mechanisms to deal with the exception.
 */

public class TransactionAbortFailedException
    extends UnitOfWorkException {

    /**
     * Constructs a TransactionAbortFailedException with an explanatory message.
     * 
     * @param message a descriptive explanation of the exceptional condition.
     */

    public TransactionAbortFailedException(
            String message) {
        // This constructor and the two after it leave getTransactionExceptionCause returning null.
        // Only the two-argument cause constructor sets it.
        super(message);
    }

    /**
     * Constructs a TransactionAbortFailedException with an explanatory message
     * and causing exception.
     * 
     * @param message a descriptive explanation of the exceptional condition.
     * @param cause the exception causing this exceptional condition.
     */

    public TransactionAbortFailedException(
            String message, 
            Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a TransactionAbortFailedException with a causing exception but no message.
     * 
     * @param cause the exception causing this exceptional condition.
     */

    public TransactionAbortFailedException(
            Throwable cause) {
        super(cause);
    }

    /**
     * Constructs a TransactionAbortFailedException with a causing abort failure 
     * exception + an exception that caused the original abort.
     * 
     * @param cause the exception causing this exceptional condition.
     * @param transactionExceptionCause the exception which caused the transaction to be aborted
     */
    public TransactionAbortFailedException(Throwable cause, 
        ApplicationException transactionExceptionCause) {
        // The message comes only from the abort failure. In processForCommit that failure is a
        // CompositeException that already includes the original exception, which is also kept
        // here.
        super(cause);
        this.transactionExceptionCause = transactionExceptionCause;
    }
    
    /**
     * Returns the exception which caused the transaction to be aborted
     * @return the original cause of the abort, or null if none was given
     */
    public ApplicationException getTransactionExceptionCause() {
        // This is null when the abort was not triggered by an application failure, for example the
        // retry-time abort in UnitOfWork.
        return transactionExceptionCause;
    }
        
    /**
     * Holds the exception which caused the original abort
     */
    private ApplicationException transactionExceptionCause = null;

}
