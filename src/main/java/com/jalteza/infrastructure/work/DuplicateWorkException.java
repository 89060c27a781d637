package com.jalteza.infrastructure.work;

/**
 * Indicates that a duplicate constraint exception occurred during database access.  
 * This occurrence varies depending on the nature of the database and the ultimate
 * repercussions on the data store.
 *
 * It is NOT recommended to blindly retry upon receipt of this exception.  Instead,
 * depending on need, form proper mechanisms to deal with the exception.
 */
public class DuplicateWorkException
    extends PersistenceWorkException {

    /**
     * Constructs a DuplicateWorkException with an explanatory message.
     * 
     * @param message a descriptive explanation of the exceptional condition.
     */

    public DuplicateWorkException(
            String message) {
        // isOkToRetry is not overridden. processForCommit rethrows this exception at once, so the
        // transaction is aborted with no second attempt.
        super(message);
    }

    /**
     * Constructs a DuplicateWorkException with an explanatory message
     * and causing exception.
     * 
     * @param message a descriptive explanation of the exceptional condition.
     * @param cause the exception causing this exceptional condition.
     */

    public DuplicateWorkException(
            String message, 
            Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a DuplicateWorkException with a causing exception but no message.
     * 
     * @param cause the exception causing this exceptional condition.
     */

    public DuplicateWorkException(
            Throwable cause) {
        // Wraps the driver's failure with no message of its own. getMessage then comes from the
        // cause.
        super(cause);
    }
}
