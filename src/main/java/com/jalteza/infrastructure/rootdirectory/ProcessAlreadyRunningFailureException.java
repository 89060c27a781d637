/*
 * Signals that another process already holds the root directory's lock file; each constructor
 * forwards its message, cause, or both unchanged to SystemFailureException.
 */
package com.jalteza.infrastructure.rootdirectory;

import com.jalteza.exception.SystemFailureException;

/**
 * Indicates that another NextPage process is running.
 */

public class ProcessAlreadyRunningFailureException
   extends SystemFailureException {

   ///////////////////////
   // Public Constructors

   public ProcessAlreadyRunningFailureException(String msg) {
      super(msg);
   }

   /**
    * Keeps the lower-level failure attached as the cause.
    */
   public ProcessAlreadyRunningFailureException(String msg, Throwable cause) {
      super(msg, cause);
   }

   public ProcessAlreadyRunningFailureException(Throwable cause) {
      super(cause);
   }

}
