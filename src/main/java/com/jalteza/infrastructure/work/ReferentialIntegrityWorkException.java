package com.jalteza.infrastructure.work;

/**
 * Indicates that a referential integrity constraint violation occurs. 
 * Can occur in almost any concurrency model.  
 *
 * It is NOT recommended to blindly retry upon receipt of this exception.  Instead,
 * depending on need, form proper mechanisms to deal with the exception.
 */
public class ReferentialIntegrityWorkException
    extends PersistenceWorkException {

    /**
     * Constructs a ReferentialIntegrityWorkException with an explanatory message.
     * 
     * @param message a descriptive explanation of the exceptional condition.
     */

    public ReferentialIntegrityWorkException(
            String message) {
        // There is no isOkToRetry override. processForCommit does not retry it, and the unit of
        // work is aborted.
        super(message);
    }

    /**
     * Constructs a ReferentialIntegrityWorkException with an explanatory message
     * and causing exception.
     * 
     * @param message a descriptive explanation of the exceptional condition.
     * @param cause the exception causing this exceptional condition.
     */

    public ReferentialIntegrityWorkException(
            String message, 
            Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a ReferentialIntegrityWorkException with a cause exception 
     * but no message.
     * 
     * @param cause the exception causing this exceptional condition.
     */

    public ReferentialIntegrityWorkException(
            Throwable cause) {
        // Wraps the underlying driver failure without adding text. The message is derived from the
        // cause.
        super(cause);
    }
}
