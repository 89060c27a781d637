package com.jalteza.infrastructure.util;

import java.util.Date;
import java.util.TimerTask;

/**
 * Presents a similar interface to {@link java.util.Timer}, but provides the
 * ability to cancel all operations of the timer at one time.
 */
public interface NamedTimer {

    /**
     * @see java.util.Timer#schedule(TimerTask, long)
     */
    void schedule(TimerTask task, long delay);

    /**
     * @see java.util.Timer#schedule(TimerTask, Date)
     */
    void schedule(TimerTask task, Date time);

    /**
     * @see java.util.Timer#schedule(TimerTask, long, long)
     */
    void schedule(TimerTask task, long delay, long period);

    /**
     * @see java.util.Timer#schedule(TimerTask, Date, long)
     */
    void schedule(TimerTask task, Date firstTime, long period);

    /**
     * @see java.util.Timer#scheduleAtFixedRate(TimerTask, long, long)
     */
    void scheduleAtFixedRate(TimerTask task, long delay, long period);

    /**
     * @see java.util.Timer#scheduleAtFixedRate(TimerTask, Date, long)
     */
    void scheduleAtFixedRate(TimerTask task, Date firstTime, long period);

    /**
     * Cancels all operations, and does not allow new operations.
     */
    void cancel();

    /**
     * Returns true if the timer has been canceled.
     *
     * @return true if the timer has been canceled
     */
    boolean isCanceled();

    /**
     * Returns the timer name.
     *
     * @return the timer name
     */
    String getName();
}
