/*
 * Turns each Berkeley DB error callback into an error log entry; nothing is thrown back to the
 * caller.
 */
package com.jalteza.domain.persistence.berkeley;

import com.jalteza.exception.SystemFailureException;
import com.sleepycat.db.Environment;
import com.sleepycat.db.ErrorHandler;

import org.apache.log4j.Logger;

public class BDBErrorHandler implements ErrorHandler {

  private static final Logger logger = Logger.getLogger(BDBErrorHandler.class.getName());

  public void error(Environment environment, String prefix, String message) {

    final String messageString = "Berkeley error; prefix: " + prefix + ", message: " + message;
    // The exception is built only so the prefix and message appear with a stack trace in the log.
    final SystemFailureException exception = new SystemFailureException( messageString );
    logger.error( "Berkeley error", exception );
  }
}
