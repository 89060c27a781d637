/*
 * Implements the lifecycle contract as a seven-state machine (Uninitialized, Initialized,
 * PreStarted, Started, PreStopped, Stopped, Disposed) held in one field. Each public transition
 * checks the move, runs an overridable do-hook and advances the state. Start-side transitions
 * catch up skipped steps: start runs preStart if needed, which runs initialize if needed.
 * Shutdown-side transitions (preStop, stop, dispose) run every step even when one throws, and
 * report all failures in one ShutdownException. doInitialize stores the stack name, so an override
 * that neither calls super nor sets stackName leaves getStackName returning null.
 */
package com.jalteza.infrastructure.lifecycle;

import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Template for managed life cycle implementations.
 */
public abstract class ManagedLifeCycleImpl implements ManagedLifeCycle {

    private static final Logger logger = Logger.getLogger(ManagedLifeCycleImpl.class);

    private static class LifeCycleState {

        private final String name;

        private final int sequence;

        private final int preStopSequence;

        private final int stopSequence;

        /**
         * preStopSequence and stopSequence are derived from the count, so with 7 states they are 4
         * and 5, matching the PreStopped and Stopped entries; a sequence outside 0 to count-1 is
         * rejected.
         */
        private LifeCycleState(String name, int sequence, int sequenceCount) {
            Verify.argument(name != null, "must have a name");
            Verify.argument(
                    sequence >= 0 && sequence < sequenceCount,
                    "sequence " + sequence + " must be at least 0 and less than " + sequenceCount);

            this.name = name;
            this.sequence = sequence;
            this.preStopSequence = sequenceCount - 3;
            this.stopSequence = sequenceCount - 2;
        }

        public String toString() {
            return name;
        }

        /**
         * Examples: Initialized (1) may go to PreStarted (2), or, since 1 < 4, straight to
         * PreStopped (4) or Stopped (5); Stopped (5) may only go to Disposed (6); Disposed has no
         * successor.
         */
        private boolean isMySuccessor(LifeCycleState successor) {
            // it's always valid to advance to the next state
            return sequence + 1 == successor.sequence
                    // in a non-stop state it's always valid to advance
                    // to stoppage (i.e., PreStopped or Stopped)
                    || (((sequence < preStopSequence)
                    && ((successor.sequence == preStopSequence)
                    || (successor.sequence == stopSequence))));
        }
    }

    /**
     * Each sequence must equal the state's index in STATES, because verifyNextState looks up the
     * expected next state as STATES[sequence + 1].
     */
    private static final LifeCycleState UNINITIALIZED_STATE = new LifeCycleState("Uninitialized", 0, 7);

    private static final LifeCycleState INITIALIZED_STATE = new LifeCycleState("Initialized", 1, 7);

    private static final LifeCycleState PRESTARTED_STATE = new LifeCycleState("PreStarted", 2, 7);

    private static final LifeCycleState STARTED_STATE = new LifeCycleState("Started", 3, 7);

    private static final LifeCycleState PRESTOPPED_STATE = new LifeCycleState("PreStopped", 4, 7);

    private static final LifeCycleState STOPPED_STATE = new LifeCycleState("Stopped", 5, 7);

    private static final LifeCycleState DISPOSED_STATE = new LifeCycleState("Disposed", 6, 7);

    private static final LifeCycleState[] STATES = {
            UNINITIALIZED_STATE,
            INITIALIZED_STATE,
            PRESTARTED_STATE,
            STARTED_STATE,
            PRESTOPPED_STATE,
            STOPPED_STATE,
            DISPOSED_STATE};

    /**
     * Compared by identity against the constants; only advanceManagedLifeCycleState changes it.
     */
    private LifeCycleState currentLifeCycleState = UNINITIALIZED_STATE;

    /**
     * Null until doInitialize runs.
     */
    protected String stackName;

    protected ManagedLifeCycleImpl() {
    }

    protected String currentLifeCycleStateName() {
        return currentLifeCycleState.name;
    }

    public final boolean isUninitialized() {
        return currentLifeCycleState == UNINITIALIZED_STATE;
    }

    public final boolean isInitialized() {
        return currentLifeCycleState == INITIALIZED_STATE;
    }

    public final boolean isPreStarted() {
        return currentLifeCycleState == PRESTARTED_STATE;
    }

    public final boolean isStarted() {
        return currentLifeCycleState == STARTED_STATE;
    }

    public final boolean isPreStopped() {
        return currentLifeCycleState == PRESTOPPED_STATE;
    }

    public final boolean isStopped() {
        return currentLifeCycleState == STOPPED_STATE;
    }

    public final boolean isDisposed() {
        return currentLifeCycleState == DISPOSED_STATE;
    }

    public final boolean hasBeenInitialized() {
        // might be in any state other than Uninitialized
        return !isUninitialized();
    }

    public final boolean hasBeenPreStarted() {
        // might be PreStarted, or possibly Started, PreStopped, Stopped or Disposed
        return isPreStarted() || hasBeenStarted();
    }

    public final boolean hasBeenStarted() {
        // might be started, or possibly PreStopped or Stopped or Disposed
        return isStarted() || hasBeenPreStopped();
    }

    public final boolean hasBeenPreStopped() {
        // might be PreStopped, or possibly Stopped or Disposed
        return isPreStopped() || hasBeenStopped();
    }

    public final boolean hasBeenStopped() {
        // might be Stopped, or possibly Disposed
        return isStopped() || hasBeenDisposed();
    }

    public final boolean hasBeenDisposed() {
        return isDisposed();
    }

    /**
     * Returns true rather than void so it can also be used inside an assert; an invalid move
     * throws IllegalStateException, e.g. "Attempt to advance X lifecycle state Started to
     * Initialized. Next state should be PreStarted".
     */
    private boolean verifyNextState(LifeCycleState candidateSuccessor) {
        if (!currentLifeCycleState.isMySuccessor(candidateSuccessor)) {
            String msg = new StringBuffer().append("Attempt to advance ")
                    .append(toString())
                    .append(" lifecycle state ")
                    .append(currentLifeCycleState)
                    .append(" to ")
                    .append(candidateSuccessor)
                    .toString();

            // Disposed is the last state, so STATES[sequence + 1] would be out of range and the
            // hint is left off.
            if (!isDisposed()) {
                LifeCycleState nextValidState = STATES[currentLifeCycleState.sequence + 1];
                msg = new StringBuffer().append(msg)
                        .append(". Next state should be ")
                        .append(nextValidState)
                        .toString();
            }

            throw new IllegalStateException(msg);
        }

        return true;
    }

    private void advanceManagedLifeCycleState(LifeCycleState candidateSuccessor) {
        // This check only runs with assertions enabled; the public transitions call
        // verifyNextState themselves before this.
        assert verifyNextState(candidateSuccessor);

        currentLifeCycleState = candidateSuccessor;

        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuffer()
                    .append(this)
                    .append(" just advanced to the ")
                    .append(currentLifeCycleState)
                    .append(" state").toString());
        }
    }

    /**
     * Yields "DEFAULT." followed by the decimal hashCode.
     */
    private String generateDefaultStackName() {
        return new StringBuffer().append("DEFAULT.").append(hashCode()).toString();
    }

    /**
     * Initializes with a generated default stack name.
     */
    public final void initialize() {
        initialize(generateDefaultStackName());
    }

    public final void initialize(String stackName) {
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuffer()
                    .append("Initializing (")
                    .append(stackName)
                    .append(") ")
                    .append(this).toString());
        }

        // Checked before doInitialize, so the hook never runs for a rejected move.
        verifyNextState(INITIALIZED_STATE);

        doInitialize(stackName);

        advanceManagedLifeCycleState(INITIALIZED_STATE);

        assert isInitialized();
    }

    public final void preStart() {
        // The default name is generated on every call, but is only used if initialize ends up
        // being reached.
        preStart(generateDefaultStackName());
    }

    public final void preStart(String stackName) {
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuffer().append("Prestarting ").append(this).toString());
        }

        // Catches up a skipped step using the caller's stack name.
        if (!hasBeenInitialized()) {
            initialize(stackName);
        }

        verifyNextState(PRESTARTED_STATE);

        doPreStart();

        advanceManagedLifeCycleState(PRESTARTED_STATE);

        assert isPreStarted();
    }

    public final void start() {
        start(generateDefaultStackName());
    }

    public final void start(String stackName) {
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuffer()
                    .append("Starting ")
                    .append(this).toString());
        }

        // On a fresh object this runs initialize, preStart and start in that order, all with the
        // given stack name.
        if (!hasBeenPreStarted()) {
            preStart(stackName);
        }

        verifyNextState(STARTED_STATE);

        doStart();

        advanceManagedLifeCycleState(STARTED_STATE);

        assert isStarted();
    }

    public final void preStop() {
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuffer().append("Prestopping ").append(this).toString());
        }

        // Each step below sits in its own try, so later steps still run after an earlier one
        // throws.
        List exceptions = new ArrayList();

        try {
            verifyNextState(PRESTOPPED_STATE);
        } catch (Throwable t) {
            exceptions.add(t);
        }

        try {
            // The state moves before doPreStop, so the hook already sees isPreStopped and
            // isOperational as true.
            advanceManagedLifeCycleState(PRESTOPPED_STATE);
        } catch (Throwable t) {
            exceptions.add(t);
        }

        try {
            doPreStop();
        } catch (Throwable t) {
            exceptions.add(t);
        }

        if (!exceptions.isEmpty()) {
            throw new ShutdownException(
                    new StringBuffer().append("Failed to stop ").append(this).toString(),
                    exceptions);
        }
    }

    public final void stop() {
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuffer().append("Stopping ").append(this).toString());
        }

        List exceptions = new ArrayList();

        // prestop first if that hasn't happened yet; every step runs even if
        // an earlier one fails, and all failures are reported together

        try {
            // Skipped once PreStopped or later; a ShutdownException thrown here is added to the
            // list and its causes are flattened by the ShutdownException constructor.
            if (!hasBeenPreStopped()) {
                preStop();
            }
        } catch (Throwable t) {
            exceptions.add(t);
        }

        try {
            verifyNextState(STOPPED_STATE);
        } catch (Throwable t) {
            exceptions.add(t);
        }

        try {
            // As in preStop, the state becomes Stopped before doStop runs.
            advanceManagedLifeCycleState(STOPPED_STATE);
        } catch (Throwable t) {
            exceptions.add(t);
        }

        try {
            doStop();
        } catch (Throwable t) {
            exceptions.add(t);
        }

        if (!exceptions.isEmpty()) {
            throw new ShutdownException(
                    new StringBuffer().append("Failed to stop ").append(this).toString(),
                    exceptions);
        }
    }

    public final void dispose() {
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuffer().append("Disposing ").append(this).toString());
        }

        List exceptions = new ArrayList();

        // every step runs even if an earlier one fails, and all failures
        // are reported together

        try {
            // dispose has no catch-up step: Started (3) cannot move to Disposed (6), so an object
            // must be stopped first.
            verifyNextState(DISPOSED_STATE);
        } catch (Throwable t) {
            exceptions.add(t);
        }

        try {
            advanceManagedLifeCycleState(DISPOSED_STATE);
        } catch (Throwable t) {
            exceptions.add(t);
        }

        try {
            doDispose();
        } catch (Throwable t) {
            exceptions.add(t);
        }

        if (!exceptions.isEmpty()) {
            throw new ShutdownException(
                    new StringBuffer().append("Failed to dispose ").append(this).toString(),
                    exceptions);
        }
    }

    /**
     * PreStopped still counts as operational, so work is accepted until stop.
     */
    public boolean isOperational() {
        return (isStarted() || isPreStopped());
    }

    public String getStackName() {
        return stackName;
    }

    protected void doInitialize(String stackName) {
        this.stackName = stackName;
    }

    /**
     * The remaining hooks do nothing by default; subclasses override only the ones they need.
     */
    protected void doPreStart() {
    }

    protected void doPreStop() {
    }

    protected void doStart() {
    }

    protected void doStop() {
    }

    protected void doDispose() {
    }
}
