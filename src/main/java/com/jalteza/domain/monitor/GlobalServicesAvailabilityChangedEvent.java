package com.jalteza.domain.monitor;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;

/**
 * The GlobalServicesAvailabilityChangedEvent is an event that is
 * dispatched in response to a change in availability with respect
 * to the services offered by the Global Offering Services (IS and RS)
 * 
 */
public class GlobalServicesAvailabilityChangedEvent extends DispatchableEvent {
	
	/** The availability state implying that the GlobalServices changed */
	GlobalServicesAvailabilityState state;
	
	public GlobalServicesAvailabilityChangedEvent(Context context, GlobalServicesAvailabilityState state) {
		super(context);
		
		// Copies the state because the monitor thread keeps mutating its own instance. Listeners
		// see the values as they were when the event was built.
		this.state = new GlobalServicesAvailabilityState(state);
	}

	public GlobalServicesAvailabilityState getState() {
		return state;
	}
	
	public boolean isConnected() {
		// Connected requires both servers. One available server alone reports false.
		return state.isIdentityServerAvailable() && state.isRatificationServerAvailable();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return state.toString();
	}
}
