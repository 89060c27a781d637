package com.jalteza.infrastructure.util;

import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.util.LingeringTimerException;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.List;

/*
 * Provides an implementation for
 *  @see com.jalteza.infrastructure.util.TimerService.
 *
 * This class is usable directly as a ManagedLifeCycle.
 */
public class TimerServiceImpl extends ManagedLifeCycleImpl implements TimerService {
    /**
    *  No longer supported; always throws.
    */
    public Class getRegistrationKey() {
        throw new UnsupportedOperationException("This should no longer be called");
    }

    /**
    *  Creates a named timer and keeps track of it until it is destroyed.
    */
    public NamedTimerImpl create(final String name, final boolean isDaemon) {
        // The timer is tracked here so that doPreStop can cancel it and report it if it is still
        // running at stop.
        Verify.state(isOperational(), "TimerService is not operational");
        final NamedTimerImpl namedTimer = new NamedTimerImpl(this, name, isDaemon);
        createdTimers.add(namedTimer);
        return namedTimer;
    }

    /**
    *  Stops tracking a named timer; the timer must already be cancelled.
    */
    public void destroy(final NamedTimerImpl namedTimer) {
        Verify.state(isOperational(), "TimerService is not operational");
        // Only a cancelled timer may be untracked. A running timer removed here would escape the
        // lingering check in doPreStop.
        Verify.state(namedTimer.isCanceled(), new StringBuffer().append("NamedTimer ").
                    append(namedTimer.getName()).append(" is not cancelled").toString());
        createdTimers.remove(namedTimer);
    }

    /**
    *  Returns the shared daemon timer, creating it on first use.
    */
    public NamedTimer getGlobalTimer() {
        Verify.state(isOperational(), "TimerService is not operational");

        // Created lazily as a daemon timer through create, so it is tracked like any other timer.
        if (globalTimer == null) {
            globalTimer = create("GlobalTimer", true);
        }

        return globalTimer;
    }

    /**
     * Cancel any lingering timers and throw an exception if any exists.
     * @see com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl#doPreStop()
     */
    protected void doPreStop() {
        // The global timer is cancelled first, so it is never reported as lingering.
        if (globalTimer != null) {
            globalTimer.cancel();
        }

        boolean hasLingeringTimers = false;
        StringBuffer sb = new StringBuffer();
        sb.append("Lingering timer(s):");
        NamedTimerImpl namedTimer;
        for (int i = 0; i < createdTimers.size(); i++) {
            namedTimer = (NamedTimerImpl)createdTimers.get(i);
            if (!namedTimer.isCanceled()) {
                hasLingeringTimers = true;
                sb.append(' ').append(namedTimer.getName()).append(';');
                namedTimer.cancel();
            }
        }

        // The list is emptied even when lingering timers were found and cancelled.
        createdTimers.clear();

        // The superclass stop always runs. If it fails, that failure becomes the cause of the
        // LingeringTimerException, or it is rethrown unchanged when no timer lingered.
        RuntimeException stopException = null;
        try {
            super.doPreStop();
        } catch (RuntimeException e) {
            stopException = e;
        }

        if (hasLingeringTimers) {
            throw new LingeringTimerException(sb.toString(), stopException);
        } else if (stopException != null) {
            throw stopException;
        }
    }

    private final List createdTimers = new ArrayList();
    private NamedTimerImpl globalTimer;
}
