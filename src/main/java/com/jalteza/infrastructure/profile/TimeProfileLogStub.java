package com.jalteza.infrastructure.profile;

/**
 * No-op implementation used when time profiling is disabled.
 */
public class TimeProfileLogStub implements TimeProfileLog
{
    /** Package-protected constructor; factory method returns instances */
    TimeProfileLogStub() {}

    /**
     * Returns 0 without reading the clock, so disabled profiling costs nothing.
     */
    public long beginTimingSample() { return 0L; }
    public void logTimingSample(long beginTimestamp) {}
    public void logTimingSample(long beginTimestamp, String label, Object parameter) {}
    public boolean isEnabled() { return false; }
}
