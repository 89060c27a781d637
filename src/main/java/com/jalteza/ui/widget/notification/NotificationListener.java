package com.jalteza.ui.widget.notification;

import com.jalteza.domain.notification.Notification;

/**
 * Receives one callback for each notification that is added.
 */
public interface NotificationListener {

	/**
	 * Invoked when a notification is added.
	 * 
	 * @param notification A notification that was added.
	 */
	public void notificationAdded(Notification notification);
}
