package com.jalteza.domain.notification;

import com.jalteza.infrastructure.lifecycle.ManagedLifeCycle;

/**
 * Lifecycle-managed service responsible for notifications to the user.
 */
public interface NotificationService extends ManagedLifeCycle {
}
