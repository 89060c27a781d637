package com.jalteza.infrastructure.logging;

import com.jalteza.infrastructure.lifecycle.ManagedLifeCycle;

/**
 * A service which manages and initializes the logging infrastructure.
 * The logging infrastructyure of the virtual machine is initialized by
 * a call to {@link LoggingServiceImpl#doInitialize(String)}.
 */
public interface LoggingService extends ManagedLifeCycle {

  /**
   * The name of the properties file used to configure log4j.
   */
  static final String LOG_PROPERTIES = "log4j.properties";

  /**
   * The name of the log file that we use.
   */
  static final String LOG_FILE_NAME = "nextpage.log";

  /**
   * Overwrites the application's log4j properties file with the class path default, then
   * reconfigures log4j from it.
   */
  void resetLog4jToDefaults();
}
