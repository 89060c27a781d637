package com.jalteza.infrastructure.preference;

/**
 * An interface to the AI configuration parameters.
 * 
 * @see com.jalteza.infrastructure.preference.PreferenceManager
 * @see com.jalteza.infrastructure.preference.AIPreferenceManagerImpl
 */
public interface AIPreferenceManager extends PreferenceManager
{
    /** property key for interval between idle scans */
    public static final String IDLESCAN_INTERVAL = "idletimescan.interval";
    
    /** property key for idle time before starting a scan */
    public static final String IDLESCAN_WAITTIME = "idletime.waittime";
    
    /** property key for maximum number of folders to monitor */
    public static final String MONITORED_FOLDER_MAXNUMBER = "monitoredfolder.maxnumber";
    
    /** property key for extend of scope to be monitored */
    public static final String MONITORED_FOLDER_SCOPE = "monitoredfolder.scope";
    
    /** property key for last successful scan timestamp */
    public static final String LASTSCAN_DATETIME = "lastscan.datetime";
    
    /** property key for logged in user */
    public static final String USERID = "user.id";
    
    /** property key for log filename parameter */
    public static final String LOGGER_FILE = "logger.file";
    
    /** default log filename */
    public static final String LOGGER_FILE_NAME = "ai.log";

    /** property key for log level parameter */
    public static final String LOGGER_LEVEL = "logger.level";
    
    /** default log level if not configured */
    public static final String DEFAULT_LOGGER_LEVEL = "WARN";
}
