/*
 * Polls the ratification server on a countdown: each monitor() call decrements iterationsRemaining
 * and, while the monitor is connected, only polls once the count reaches zero, whereas a
 * disconnected monitor polls on every call. Every poll, whether from monitor() or from an outside
 * caller of isRatifyServerUpdateRequired, resets the countdown to iterationsToSkip, and so does a
 * ratification request event. Preferences read in doStart set the retry count and the skip
 * interval, so doStart must run before monitor().
 */
package com.jalteza.domain.monitor;

import com.jalteza.domain.DomainContext;
import com.jalteza.domain.document.RatificationPeripheralVisionRequestSentEvent;
import com.jalteza.domain.document.command.IsRatifyServerUpdateRequiredCommand;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityManager;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.event.EventConsumer;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.network.remotable.exception.LicenseExpiredException;
import com.jalteza.infrastructure.preference.PreferenceManager;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;
import com.jalteza.infrastructure.work.command.CommandExecutor;
import com.jalteza.infrastructure.work.command.CommandExecutorImpl;
import com.jalteza.infrastructure.work.command.WorkStrategyImpl;

import org.apache.log4j.Logger;

public class RatificationServiceAvailabilityMonitor extends AvailabilityMonitor implements EventConsumer {

    /**
     * The number of iterations remaining before the monitor is actually run
     */
    private int iterationsRemaining;

    /**
     * How many iterations must be skipped?
     */
    private int iterationsToSkip;

    /**
     * The number of times we will retry to contact the server
     */
    private int retries;

    /**
     * The work strategy that specifies how work commands execute
     */
    private WorkStrategyImpl workStrategy;

    private static Logger logger = Logger.getLogger(RatificationServiceAvailabilityMonitor.class);

    public RatificationServiceAvailabilityMonitor(DomainContext dContext) {
        super(dContext);
    }

    public void doStart() {
        super.doStart();
        PreferenceManager pManager = (PreferenceManager) context.getService(SystemPreferenceManager.class);
        retries = pManager.getInt("network.polling.retries", 3);
        iterationsToSkip = pManager.getInt("network.polling.ratificationServerIters", 10);
        workStrategy = new WorkStrategyImpl();
        // Starting at 1 makes the first monitor() call decrement to 0 and poll at once rather than
        // waiting a full interval.
        iterationsRemaining = 1;

        context.getEventBus().register(this);
    }

    public void handleRatificationPeripheralVisionRequestSentEvent(RatificationPeripheralVisionRequestSentEvent event) {
        this.reset();
    }


    public Class getRegistrationKey() {
        return RatificationServiceAvailabilityMonitor.class;
    }

    /**
     * Zero, not one, because monitor() decrements before testing: the next call sees -1, which
     * fails the greater-than-zero test, so it polls.
     */
    public void forceNextMonitor() {
        iterationsRemaining = 0;
    }

    /**
     * With the default skip of 10 and a connected monitor: after a poll the count is 10, the next
     * nine calls skip at 9 down to 1, and the tenth reaches 0 and polls.
     */
    public void monitor() throws ApplicationException {
        iterationsRemaining--;

        if (isConnected() && iterationsRemaining > 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("Skipping monitor, iterations remaining: " + iterationsRemaining);
            }
        } else {
            boolean status = false;

            // A connected monitor tries up to retries times before declaring the server lost; a
            // disconnected one tries once per call and waits for later calls to try again.
            int maxRetries = isConnected() ? retries : 1;

            if (logger.isDebugEnabled()) {
                logger.debug("Running ratification service monitor, maxRetries = " + maxRetries);
            }

            for (int i = 0; i < maxRetries && status == false; ++i) {
                status = isRatifyServerUpdateRequired(null);
            }

            if (status) {
                this.setConnected(true);
                this.setLastSuccessfullMonitor(System.currentTimeMillis());
            } else {
                // The connection flag drops before the exception is thrown, so later calls poll on
                // every call until one succeeds.
                this.setConnected(false);
                throw new ApplicationException("Unable to send message to ratification server");
            }
        }
    }

    public synchronized void reset() {
        iterationsRemaining = iterationsToSkip;
    }

    /**
     * Sends a poll to the ratification server.
     * <p/>
     * True if the poll was successfully sent and a response was received from the server.
     * False if either the poll was not sent for some reason or the license was rejected by the server.
     */
    public synchronized boolean isRatifyServerUpdateRequired(Identifier docId) throws ApplicationException {
        // Resetting here means any poll, even one made outside monitor(), restarts the skip
        // interval.
        reset();

        boolean status = false;

        IdentityManager iManager = (IdentityManager) context.getService(IdentityManager.class);
        IdentityEntity ident = iManager.getLocalIdentity();

        // A missing local identity or an expired local license skips the network call and yields
        // false, which monitor() counts as a failed attempt.
        if (ident == null) {
            logger.debug("Poll not sent because local identity has not been created yet");
        } else if (ident.getLicense().isExpired()) {
            logger.debug("Poll not sent because license has expired");
        } else {
            logger.debug("Sending a ratification server poll");

            try {
                IsRatifyServerUpdateRequiredCommand isRatifyUpdCommand = new IsRatifyServerUpdateRequiredCommand(context, docId);
                CommandExecutor exec = new CommandExecutorImpl(isRatifyUpdCommand, workStrategy);
                Boolean result = (Boolean) exec.execute();
                status = result.booleanValue();
            } catch (LicenseExpiredException e) {
                logger.warn("License rejected by ratification server: " + e);
            }
        }
        return status;
    }
}
