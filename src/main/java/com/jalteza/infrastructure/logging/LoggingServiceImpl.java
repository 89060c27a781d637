package com.jalteza.infrastructure.logging;

import com.jalteza.exception.SystemFailureException;
import com.jalteza.infrastructure.InfrastructureContext;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.rootdirectory.RootDirectory;
import com.jalteza.util.IoUtils;
import com.jalteza.util.ProductVersion;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.RollingFileAppender;

/**
 * An implementation of a logging service which uses the Log4j logging API.
 * The service is managed via the {@link ManagedLifeCycle} interface.
 */
public class LoggingServiceImpl extends ManagedLifeCycleImpl implements LoggingService
{
  /**
   * The class is resolved by name and cached. The cache field below has no initializer, so static
   * initialization does not clear the value assigned here.
   */
  private static final Logger logger = Logger.getLogger(LoggingServiceImpl.loggingServiceImplClass == null 
      ? (LoggingServiceImpl.loggingServiceImplClass = loadClass("com.jalteza.infrastructure.logging.LoggingServiceImpl")) : LoggingServiceImpl.loggingServiceImplClass);


  private static final String LOGGING_PATTERN = "%d{ISO8601} GMT %-5p [%t] %c - %m%n";
  
  /** The context object to facilitate access to services; initialized externally. */
  private final InfrastructureContext context;

  /** The absolute directory of the root directory. */
  private File rootApplicationDirectory;

  /** The log4j properties file. */
  private File log4jProperties;
  
  public LoggingServiceImpl(InfrastructureContext context)
  {
    this.context = context;
  }

  public void resetLog4jToDefaults() {
    // Requires initLog4jProperties to have chosen the target file, so this fails if called before
    // doInitialize.
    Verify.state(log4jProperties != null);
    // The leading slash makes the name absolute from the class path root, whatever the package of
    // the class used for the lookup.
    File defaultLog4jProperties = getFile("/" + LOG_PROPERTIES);
    try {
      // Does nothing if the file already exists. The copy then overwrites it with the default.
      log4jProperties.createNewFile();
      IoUtils.copyFileNio(defaultLog4jProperties, log4jProperties);
      resetLog4j(log4jProperties);
    }
    catch (IOException ioe) {
      throw new SystemFailureException("Could not initialize log4j", ioe);
    }
  }

  public Class getRegistrationKey() { return loggingServiceClass == null 
    ? (loggingServiceClass = loadClass("com.jalteza.infrastructure.logging.LoggingService")) : loggingServiceClass; }

  /**
   * {@inheritDoc}
   */
  protected void doInitialize(String stackName)
  {
    super.doInitialize(stackName);

    RootDirectory rootDirectoryService
      = (RootDirectory) context
          .getService(rootDirectoryClass == null 
              ? (rootDirectoryClass = loadClass("com.jalteza.infrastructure.rootdirectory.RootDirectory")) : rootDirectoryClass);

    rootApplicationDirectory = rootDirectoryService.getApplicationDirectory();
    Verify.state(rootApplicationDirectory != null);
    Verify.state(rootApplicationDirectory.isDirectory());
    Verify.state(rootApplicationDirectory.exists());
    
    // log4j is configured before the banner below, so the version line reaches the new log file.
    initializeLog4j();
    ProductVersion productVersion = new ProductVersion();
    
    logger.info(new StringBuffer()
                  .append("NextPage version ")
                  .append(productVersion.getVersionNumberAsString())
                  .append(" build ")
                  .append(productVersion.getBuildNumberAsString())
                  .toString());
  }
  
  /**
   * Initializes log4j and adds a rolling file appender for the log file
   * in the application directory, unless one is already registered.
   */
  private void initializeLog4j() {
    assert rootApplicationDirectory != null;
    assert rootApplicationDirectory.isDirectory();
    assert rootApplicationDirectory.exists();
    
    initLog4jProperties();
    
    File logFile = new File(rootApplicationDirectory, LOG_FILE_NAME);
    
    try {
      // The reset in initLog4jProperties removes earlier appenders. This lookup finds one only if
      // the properties file defines an appender under this name, and then none is added.
      if (Logger.getRootLogger().getAppender(LOG_FILE_NAME) == null) {
        PatternLayout layout = new PatternLayout(LOGGING_PATTERN);
        RollingFileAppender appender
          = new RollingFileAppender(layout, logFile.getAbsolutePath());
        appender.setName(LOG_FILE_NAME);
        // 1 MiB per file with 10 backups gives at most 11 files, about 11 MiB in all.
        appender.setMaximumFileSize(1024*1024);
        appender.setMaxBackupIndex(10);
        Logger.getRootLogger().addAppender(appender);
      }
      
      logger.info("NextPage log file: " + logFile.getAbsolutePath());
    }
    catch (IOException ioe) {
      logger.error("Error opening log file: " + logFile.getAbsolutePath(), ioe);
      throw new SystemFailureException("Could not initialize log4j", ioe);
    }
  }
  
  private void initLog4jProperties() {
    assert rootApplicationDirectory != null;
    assert rootApplicationDirectory.isDirectory();
    assert rootApplicationDirectory.exists();
    
    // Captured before the reset below, which replaces the root level.
    Level logLevel = Logger.getRootLogger().getLevel();
    
    log4jProperties = new File(rootApplicationDirectory, LOG_PROPERTIES);
    
    // The first run seeds the file from the class path default. Later runs reuse the existing
    // file, so local edits are kept.
    if (!log4jProperties.exists())
    {
      resetLog4jToDefaults();
    }
    else
    {
      resetLog4j(log4jProperties);
    }

    // keep the root level at ERROR if it was set so before the reset
    if (logLevel.equals(Level.ERROR))
      Logger.getRootLogger().setLevel(Level.ERROR);
    
    Verify.state(log4jProperties != null);
    Verify.state(log4jProperties.isFile());
    Verify.state(log4jProperties.exists());
  }
  
  /**
   * Returns the file object within this module for the specified argument
   * @param argument the name of the file within this module.
   * @return the file resolved from the class path resource
   */
  private File getFile(final String argument) 
  {
    Verify.argument(argument != null);
    URL log4jPropertiesUrl
      = (preferenceManagerImplClass == null 
          ? (preferenceManagerImplClass = loadClass("com.jalteza.infrastructure.preference.PreferenceManagerImpl")) 
              : preferenceManagerImplClass).getResource(argument);
    // Fails when the resource is not on the class path.
    Verify.argument(log4jPropertiesUrl != null);
    
    try {
      // Requires a file: URL. new File(URI) throws IllegalArgumentException for other forms, such
      // as a resource inside a jar.
      File file = new File(new URI(log4jPropertiesUrl.toString()));
      Verify.argument(file.exists());
      return file;
    }
    catch (URISyntaxException use) {
      throw new SystemFailureException("Could not initialize log4j", use);
    }
  }
  
  /**
   * Resets log4j to use the configuration in the given file.
   * 
   * @param log4jProperties the log4j properties to use for configuration.
   */
  private void resetLog4j(File log4jProperties) {
    assert log4jProperties != null;
    assert log4jProperties.isFile();
    assert log4jProperties.exists();
    // Removes all appenders and settings before the file is read, so the configuration is replaced
    // rather than merged.
    LogManager.resetConfiguration();
    PropertyConfigurator.configure(log4jProperties.getAbsolutePath());
  }

  static Class loggingServiceImplClass;
  static Class loggingServiceClass;
  static Class rootDirectoryClass;
  static Class preferenceManagerImplClass;

  /**
   * Wraps ClassNotFoundException in an unchecked NoClassDefFoundError, so lookups can sit in field
   * initializers and expressions.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } 
    catch (final ClassNotFoundException cnfe) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
    }
  }
}
