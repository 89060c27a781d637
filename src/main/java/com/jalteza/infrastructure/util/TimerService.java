package com.jalteza.infrastructure.util;

/**
 * A timer service that provides the ability to group timers that can be canceled at the same time.
 */
public interface TimerService {
    /*
     * @see com.jalteza.infrastructure.contextsupport.ContextEnabledObject#getRegistrationKey()
     */
    public Class getRegistrationKey();

    /**
     * Creates a new timer with the specified name.
     * Note that any thread that subsequently schedules tasks on the same timer must cancel
     * the timer after leaving those tasks or the thread will persist indefinitely.
     *
     * @param name     the name of the timer that will be used for debugging purposes
     * @param isDaemon if true, the timer backs its thread with a daemon thread
     * @return a new timer with the specified name
     * @see NamedTimer#cancel()
     */
    NamedTimerImpl create(String name, boolean isDaemon);

    /**
     * Destroys the specified timer.
     *
     * @param timer the timer
     */
    void destroy(NamedTimerImpl timer);

    /**
     * Gets the global timer.
     *
     * @return the global timer
     */
    NamedTimer getGlobalTimer();
}
