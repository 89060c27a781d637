package com.jalteza.infrastructure.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implementation of {@link NamedTimer}.
 */
public class NamedTimerImpl extends Timer implements NamedTimer {

    public static final String NAMED_TIMER_PREFIX = "Ice: ";

    private final TimerService timerService;
    private final String name;
    private boolean isCanceled;

    /**
     * Constructs the named timer.
     *
     * @param timerService the timer service that created this timer
     * @param name         the name of the timer
     * @param isDaemon     determines is the timer backs its thread with a daemon thread
     */
    NamedTimerImpl(TimerService timerService, final String name, boolean isDaemon) {
        super(isDaemon);
        this.timerService = timerService;
        this.name = name;

        // Every timer thread carries the same prefix, which makes these threads easy to pick out
        // in a thread dump.
        final String threadName = NAMED_TIMER_PREFIX + name;

        // Timer gives no access to its thread, so a first task names the thread from within
        // (the name is only for debugging purposes).
        schedule(new TimerTask() {
            // Scheduled with zero delay in the constructor, so it runs before any task a caller
            // adds.
            public void run() {
                Thread.currentThread().setName(threadName);
            }
        }, 0);
    }

    /*
     * @see com.jalteza.infrastructure.util.NamedTimer#isCanceled()
     */
    public boolean isCanceled() {
        return isCanceled;
    }

    /*
     * @see com.jalteza.infrastructure.util.NamedTimer#getName()
     */
    public String getName() {
        return name;
    }

    /*
     * @see java.util.Timer#cancel()
     */
    public void cancel() {
        // The finally block marks the timer canceled and releases it from the service even if
        // Timer.cancel throws.
        try {
            super.cancel();
        } finally {
            isCanceled = true;
            // The service is told on every cancel, whether the caller or the service started it.
            timerService.destroy(this);
        }
    }
}
