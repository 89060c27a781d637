/*
 * Logs each Berkeley DB panic callback at fatal level without throwing, wrapping any supplied
 * cause in a SystemFailureException.
 */
package com.jalteza.domain.persistence.berkeley;

import com.jalteza.exception.SystemFailureException;
import com.sleepycat.db.DatabaseException;
import com.sleepycat.db.Environment;
import com.sleepycat.db.PanicHandler;

import org.apache.log4j.Logger;

public class BDBPanicHandler implements PanicHandler {

  private static final Logger logger = Logger.getLogger(BDBPanicHandler.class.getName());

  public void panic(Environment env, DatabaseException e) {

    SystemFailureException exception = null;
    // A null DatabaseException still yields a logged exception, whose message marks the cause as
    // unknown.
    if ( e != null ){
      exception = new SystemFailureException( "Berkeley panic with exception: ", e );
    }
    else {
      exception = new SystemFailureException( "Berkeley panic of unknown cause" );
    }

    logger.fatal("Berkeley panic", exception);
  }

}
