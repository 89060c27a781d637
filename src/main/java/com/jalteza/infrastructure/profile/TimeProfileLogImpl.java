/*
 * Times code regions in wall-clock milliseconds and writes one debug line per sample to the log4j
 * Logger given at construction. A caller keeps the value from beginTimingSample and later passes
 * it to a logTimingSample overload. That overload computes the elapsed time, builds an optional
 * description of the parameter, and hands both to writeTimeProfile. When method detail is on,
 * writeTimeProfile reads the caller's class and method from the stack trace of a freshly created
 * exception.
 */
package com.jalteza.infrastructure.profile;

import com.jalteza.infrastructure.cache.Cachable;

import java.util.List;

import org.apache.log4j.Logger;

public class TimeProfileLogImpl implements TimeProfileLog
{
    private Logger timingLogger;
    private boolean isLoggingMethodDetail;
    /**
     * Stack index of the reporting caller: entry 0 is writeTimeProfile, 1 is the public
     * logTimingSample overload, and 2 is the code that called it. This holds only while
     * writeTimeProfile is called directly from a logTimingSample overload.
     */
    private int depth = 2;

    /** Package-protected constructor; factory method returns instances */
    TimeProfileLogImpl(Logger timingLogger, boolean isLoggingMethodDetail)
    {
        this.isLoggingMethodDetail = isLoggingMethodDetail;
        this.timingLogger = timingLogger;
    }

    public long beginTimingSample()
    {
        return System.currentTimeMillis();
    }

    public void logTimingSample(long beginTimestamp)
    {
        long elapsedTime = System.currentTimeMillis() - beginTimestamp;
        writeTimeProfile(elapsedTime, null, null);
    }

    /**
     * Writes the time profile log message.
     * @param beginTimestamp long containing the timestamp from previous method call
     * @param label text identifying the region being measured, may be null
     * @param parameter Additional text, may be null or empty.
     */
    public void logTimingSample(long beginTimestamp, String label, Object parameter)
    {
        long elapsedTime = System.currentTimeMillis() - beginTimestamp;
        String parameterDescription = null;
        if (parameter != null)
        {
            // A Cachable is described by class name and cache id, e.g. "com.x.Foo(42) ", ending in
            // a space so the text that follows stays apart.
            if (parameter instanceof Cachable)
            {
                Cachable c = (Cachable) parameter;
                parameterDescription = new StringBuffer(c.getClass().getName()).append('(').append(c.getCacheId()).append(") ").toString();
            }
            else if (parameter instanceof List)
            {
                int count = ((List) parameter).size();
                // Lists of zero or one element get no description. Larger lists report an integer
                // per-element time, e.g. 1000 ms over 3 elements gives 333.
                if (count > 1)
                {
                    long perElementTime = elapsedTime / count;
                    parameterDescription = new StringBuffer().append("** Count: ").append(count).append(" (").append(perElementTime).append(") ").toString();
                }
            }
            else
            {
                parameterDescription = parameter.toString();
            }
        }
        writeTimeProfile(elapsedTime, label, parameterDescription);
    }

    public boolean isEnabled()
    {
        // Always true, because the factory builds this class only when the logger's debug level is
        // enabled.
        return true;
    }

    private void writeTimeProfile(long elapsedTime, String label, String parameterDescription)
    {
        String msg = "";
        if (isLoggingMethodDetail)
        {
            Exception e = new Exception();
            StackTraceElement[] elements = e.getStackTrace();
            StackTraceElement element = elements[depth];
            msg = new StringBuffer(msg).append("{").append(element.getClassName()).append(".").append(element.getMethodName()).append("} ").toString();
        }
        if (label != null)
        {
            msg = new StringBuffer(msg).append(label).toString();
        }
        if (parameterDescription != null)
        {
            msg = new StringBuffer(msg).append(parameterDescription).toString();
        }
        // The label and the parameter description are joined with no separator, so any spacing
        // between them must come from the label itself.
        timingLogger.debug(new StringBuffer().append("** Elapsed time: ").append(elapsedTime).append("  for: ").append(msg).toString());
    }
}
