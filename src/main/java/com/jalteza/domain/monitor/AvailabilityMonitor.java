package com.jalteza.domain.monitor;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;

/**
 * An AvailabilityMonitor is an abstract representation of a component that has the responsibility
 * for monitoring the availability of a global offering service.  
 * 
 * The AvailabilityMonitor maintains state regarding the connectivity state of the particular
 * resource that is being monitored.
 *
 */
public abstract class AvailabilityMonitor extends ManagedLifeCycleImpl {

    /**
     * Sentinel for lastSuccessfullMonitor before any successful check. Real values come from
     * System.currentTimeMillis(), so a negative value means never monitored.
     */
    public static final long NOT_YET_MONITORED = -1;
	
    /** The DateTime that the resource was successfully monitored */
	private long lastSuccessfullMonitor;
	
	/** A flag indicative of whether the resouce is currently connected **/ 
	private boolean isConnected;

	/** Reference to the domain context containing services relevant to the monitor. */
	Context context;

	/**
	 * Instantiates a new AvailabilityMonitor with the indicated domain context.
	 * @param context
	 */
	public AvailabilityMonitor(Context context) {
		this.context = context;
		// A new monitor reports disconnected and NOT_YET_MONITORED until a subclass records a
		// successful check.
		this.isConnected = false;
		this.lastSuccessfullMonitor = NOT_YET_MONITORED;

	}
	
	/**
	 * Perform the necessary actions that will allow the AvailabilityMonitor to determine
	 * whether the monitored resource is available.
	 * @throws ApplicationException
	 */
	public abstract void monitor() throws ApplicationException;

	/**
	 * Retrieves the DateTime that the resource being monitored was last successfully 
	 * monitored.
	 * 
	 * @return long
	 */
	public long getLastSuccessfullMonitor() {
		return lastSuccessfullMonitor;
	}

	/**
	 * Sets the last successful monitor DateTime
	 * 
	 * @param lastSuccessfullMonitor - long
	 */
	public void setLastSuccessfullMonitor(long lastSuccessfullMonitor) {
		this.lastSuccessfullMonitor = lastSuccessfullMonitor;
	}

	/**
	 * Returns a flag indicative of whether the resource being monitored is currently 
	 * reachable.
	 * 
	 * @return boolean - true if monitored resource is contactable.
	 */
	public boolean isConnected() {
		return isConnected;
	}

	/**
	 * Sets the connectivity flag on the AvailabilityMonitor
	 * 
	 * @param isConnected - boolean
	 */
	void setConnected(boolean isConnected) {
		// Package-private, so only classes in this package can change the connectivity flag.
		this.isConnected = isConnected;
	}
	
    /**
     * Force the monitor to perform an iteration on the network.
     */
	abstract void forceNextMonitor();

}
