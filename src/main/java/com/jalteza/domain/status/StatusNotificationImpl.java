/*
 * Builds a notification on the shared status data of StatusBaseImpl and adds a NotificationTrigger
 * to it.
 */
package com.jalteza.domain.status;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.resource.ResourceService;

public class StatusNotificationImpl extends StatusBaseImpl implements NotificationInternal {
	/**
	 * Unlike the inherited state, the trigger can be replaced after construction through
	 * setTrigger; null is accepted without a check.
	 */
	private NotificationTrigger trigger;
	
	public StatusNotificationImpl(StatusRow row, NotificationRow notificationRow, DocumentEntity document, VersionEntity version, Context context, ResourceService resourceService, NotificationTrigger trigger) {
		super(row, notificationRow, document, version, context, resourceService);
		this.trigger = trigger;
	}
	
	public NotificationTrigger getTrigger() {
		return trigger;
	}

	public void setTrigger(NotificationTrigger trigger) {
		this.trigger = trigger;
	}
}
