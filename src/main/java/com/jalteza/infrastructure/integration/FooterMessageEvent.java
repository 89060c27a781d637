/*
 * Event carrying one integration Message, named by its Event element; the constructor rejects a
 * null message or one without that element.
 */
package com.jalteza.infrastructure.integration;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;
import com.jalteza.infrastructure.integration.internal.Message;
import com.jalteza.util.Verify;

public class FooterMessageEvent extends DispatchableEvent {
	private Message message;
	private String name;

	public FooterMessageEvent(Context context, Message message) {
		super(context);
		Verify.argumentNotNull(message, "message");
		this.message = message;
		this.name = (String)message.elements().get(IntegrationService.EVENT_NAME_KEY);
		Verify.argumentNotNull(name, "name");
	}
	
	public String getName() {
		return name;
	}

	public Message getMessage() {
		return message;
	}

	/**
	 * The reply replaces the carried message, so getMessage returns the reply afterwards.
	 */
	public void setReply(Message message) {
		this.message = message;
	}
}
