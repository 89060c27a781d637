/*
 * Marker service type for URI handler registration, adding nothing beyond the managed lifecycle
 * contract.
 */
package com.jalteza.ui;

import com.jalteza.infrastructure.lifecycle.ManagedLifeCycle;

public interface HandleURIRegistrationService extends ManagedLifeCycle {
}
