package com.jalteza.infrastructure.work;

/**
 * Indicates that a null value constraint exception occurred during database access.  
 * This occurrence varies depending on the nature of the database and the ultimate
 * repercussions on the data store.
 *
 * It is NOT recommended to blindly retry upon receipt of this exception.  Instead,
 * depending on need, form proper mechanisms to deal with the exception.
 */
public class NullValueWorkException
    extends PersistenceWorkException {

    /**
     * Constructs a NullValueWorkException with an explanatory message.
     * 
     * @param message a descriptive explanation of the exceptional condition.
     */

    public NullValueWorkException(
            String message) {
        // isOkToRetry is not overridden. processForCommit treats this like any non-deadlock
        // failure: rethrow, then abort.
        super(message);
    }

    /**
     * Constructs a NullValueWorkException with an explanatory message
     * and causing exception.
     * 
     * @param message a descriptive explanation of the exceptional condition.
     * @param cause the exception causing this exceptional condition.
     */

    public NullValueWorkException(
            String message, 
            Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a NullValueWorkException with a causing exception but no message.
     * 
     * @param cause the exception causing this exceptional condition.
     */

    public NullValueWorkException(
            Throwable cause) {
        // Carries only the cause. Callers that inspect it must look at getCause for the database
        // detail.
        super(cause);
    }
}
