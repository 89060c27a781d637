package com.jalteza.infrastructure.profile;

/**
 * Callers pass the value from beginTimingSample back to logTimingSample unchanged. The stub
 * returns 0 and ignores it, so the value means something only to the implementation that produced
 * it.
 */
public interface TimeProfileLog
{
    /**
     * Begin the timing sample for the log entry. This function returns a
     * timestamp value that be used to track the elapsed time.
     * @return long containing that timestamp (to be used in subsequent methods)
     */
    public long beginTimingSample();

    /**
     * Write the log entry identifying the time period from previous call
     * to beginTimingSample (or logTimingSample).
     * @param beginTimestamp long containing the timestamp from previous method call
     */
    public void logTimingSample(long beginTimestamp);

    /**
     * Write the log entry with normal lod4j functionality. Logging is only performed if 
     * static debug level is enabled.
     * @param beginTimestamp long containing the timestamp from previous method call
     * @param label text identifying the region being measured, may be null
     * @param parameter Additional text, may be null or empty.
     */
    public void logTimingSample(long beginTimestamp, String label, Object parameter);

    /** 
     * Returns true if this logger implementation is enabled for the TimeProfile 
     * category; there should be no output if disabled.
     */
    public boolean isEnabled();

}
