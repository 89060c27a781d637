/*
 * Turns Berkeley DB progress callbacks for recovery, upgrade and verify operations into log
 * messages, passing the reported percentage through unchanged.
 */
package com.jalteza.domain.persistence.berkeley;

import com.sleepycat.db.Database;
import com.sleepycat.db.Environment;
import com.sleepycat.db.FeedbackHandler;

import org.apache.log4j.Logger;

public class BDBEnvFeedbackHandler implements FeedbackHandler {

  private static final Logger logger = Logger.getLogger(BDBEnvFeedbackHandler.class.getName());

  /**
   * Recovery progress goes to debug level, while upgrade and verify progress are logged at info.
   */
  public void recoveryFeedback( Environment env, int percent ) {
    logger.debug( "Berkeley recovery operation is " + percent + "% complete" );
  }

  public void upgradeFeedback(Database db, int percent) {
    logger.info( "Berkeley upgrade operation is " + percent + "% complete" );
  }

  public void verifyFeedback(Database db, int percent) {
    logger.info( "Berkeley verify operation is " + percent + "% complete" );
  }

}
