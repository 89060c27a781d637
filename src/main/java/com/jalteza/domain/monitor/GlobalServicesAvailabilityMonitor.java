package com.jalteza.domain.monitor;

import com.jalteza.infrastructure.lifecycle.ManagedLifeCycle;

/**
 * A GlobalServicesAvailabilityMonitor is responsible for performing the operations necessary
 * to determine the availability of the GlobalOfferingServices and to provide the results of
 * the assessment to interested components.
 * 
 * It is merely an aggregation of functionality contained within the IdentityServiceAvailabilityMonitor and the 
 * RatificationServiceAvailabilityMonitor.
 * 
 */
public interface GlobalServicesAvailabilityMonitor extends ManagedLifeCycle { 
    
    /**
     * Retrieves the state of the connectivity of the Global Service layer.
     * 
     * @return GlobalServicesAvailabilityState
     */ 
    public GlobalServicesAvailabilityState getAvailabilityState();
}
