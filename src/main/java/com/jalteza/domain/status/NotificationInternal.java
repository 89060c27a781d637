package com.jalteza.domain.status;

import com.jalteza.domain.notification.Notification;

/**
 * The internal interface for Notification.
 * 
 */
public interface NotificationInternal extends Notification {

	/**
	 * Returns the id for this notification's String.
	 * @return StatusStringId 
	 */
	public StatusStringId getStringId();	
	
	/**
	 * Returns the StatusClass for this notification.
	 * @return StatusClass
	 */
    public StatusClass getStatusClass();
    
}
