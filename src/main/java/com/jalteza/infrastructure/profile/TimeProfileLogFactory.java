package com.jalteza.infrastructure.profile;

import org.apache.log4j.Logger;

/**
 * Provides access to the TimeProfileLog logging class. This class
 * supports log4j-style access to time profiling logging functionality. The
 * log statements are only output if the debug level is enabled.
 */
public class TimeProfileLogFactory
{
    /**
     * The logger name is the class name under this prefix, e.g. "TimeProfileLog.com.x.Foo", so
     * profiling can be enabled apart from the class's own logger.
     */
    private static final String TIME_PROFILE_LOGGER_PREFIX = "TimeProfileLog.";
    /**
     * One shared no-op instance; it holds no state, so every disabled caller can use it.
     */
    private static final TimeProfileLog stubLogger = new TimeProfileLogStub();

    /**
     * Returns an instance of the TimeProfileLog for the specified class.
     * This is a convenience method that is equivalent to
     * getLog(logClass, false).
     * @param logClass the Class to log for
     * @return a TimeProfileLog for the Class
     * @see #getLog(Class, boolean)
     */
    public static TimeProfileLog getLog(Class logClass)
    {
        return getLog(logClass, false);
    }
    
    /**
     * Returns an instance of the TimeProfileLog for the specified class.
     * The isLoggingMethodDetail flag should only be used when the actual method/call location is
     * important
     * @param logClass the Class to log for
     * @param isLoggingMethodDetail if true the calling method will be written to the profile log message
     * @return a TimeProfileLog for the Class
     */
    public static TimeProfileLog getLog(Class logClass, boolean isLoggingMethodDetail)
    {
        // The debug level is checked only here. A logger obtained while debug was off stays a
        // no-op even if the level is raised later.
        String logName = new StringBuffer(TIME_PROFILE_LOGGER_PREFIX).append(logClass.getName()).toString();
        Logger timeLog = Logger.getLogger(logName);
        if (timeLog.isDebugEnabled())
        {
            return new TimeProfileLogImpl(timeLog, isLoggingMethodDetail);
        }
        else
        {
            return stubLogger;
        }
    }
}
