/*
 * Event wrapping an incoming integration Message, named by its Event element, together with an
 * optional reply that stays null until setReply or setErrorReply stores one.
 */
package com.jalteza.infrastructure.integration;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;
import com.jalteza.infrastructure.integration.internal.Message;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;

public class IntegrationMessageEvent extends DispatchableEvent {
	private static final Logger logger = Logger.getLogger(IntegrationMessageEvent.class);

	private Message message;
	private Message reply;
	private String name;
	
	public IntegrationMessageEvent(Context context, Message message) {
		super(context);
		Verify.argumentNotNull(message, "message");
		this.message = message;
		this.name = (String)message.elements().get(IntegrationService.EVENT_NAME_KEY);
		Verify.argumentNotNull(this.name, "Event element");
	}

	public String getName() {
		return name;
	}

	public Message getMessage() {
		return message;
	}

	/**
	 * Logs the error and replaces any earlier reply with an error-type message that carries the
	 * request's exchange ID and holds the text under ErrMsg.
	 */
	public void setErrorReply(String error) {
		logger.error(error);
		// Message.ERROR_TYPE marks an error reply
		reply = new Message(Message.ERROR_TYPE, message.getExchangeID());
		reply.elements().put("ErrMsg", error);
	}

	public void setReply(Message message) {
		this.reply = message;
	}

	public Message getReply() {
		return reply;
	}
}
