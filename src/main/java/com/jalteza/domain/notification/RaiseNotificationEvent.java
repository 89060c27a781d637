/*
 * Dispatchable event that carries a Notification. Its context, and optionally an identifier, go to
 * DispatchableEvent.
 */
package com.jalteza.domain.notification;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;
import com.jalteza.infrastructure.identifier.Identifier;

/**
 * Event carrying a notification to be raised.
 */
public class RaiseNotificationEvent extends DispatchableEvent {

	private Notification notification;

	public RaiseNotificationEvent( Context context, Notification notification ){
		super( context );
		this.notification = notification;
	}

	public RaiseNotificationEvent( Context context, Identifier id, Notification notification ){
		super( context, id );
		this.notification = notification;
	}

	public Notification getNotification(){
		return this.notification;
	}

	public String toString() {
		// Delegates to the notification, so an event built with a null notification throws here.
		return this.notification.toString();
	}

}
