package com.jalteza.infrastructure.work;

/**
 * Indicates that an attempt to change a Workable which has no changes in its 
 * cache has been attempted.  Can occur in any concurrency model.  
 *
 * It is NOT recommended to blindly retry upon receipt of this exception.  Instead,
 * depending on need, form proper mechanisms to deal with the exception.
 * @see Workable#isChanged()
 */
public class NullChangeCandidateWorkException
    extends PersistenceWorkException {

    /**
     * Constructs a NullChangeCandidateWorkException with an explanatory message.
     * 
     * @param message a descriptive explanation of the exceptional condition.
     */

    public NullChangeCandidateWorkException(
            String message) {
        // The see tag refers to the same changed state that UnitOfWork.registerChanged verifies
        // before accepting a workable.
        super(message);
    }

    /**
     * Constructs a NullChangeCandidateWorkException with an explanatory message
     * and causing exception.
     * 
     * @param message a descriptive explanation of the exceptional condition.
     * @param cause the exception causing this exceptional condition.
     */

    public NullChangeCandidateWorkException(
            String message, 
            Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a NullChangeCandidateWorkException with a cause exception but no message.
     * 
     * @param cause the exception causing this exceptional condition.
     */

    public NullChangeCandidateWorkException(
            Throwable cause) {
        // Like the other persistence failures apart from deadlock, this is not retried by
        // processForCommit. It leads straight to an abort.
        super(cause);
    }
}
