package com.jalteza.infrastructure.ui.event;

/**
 * A listener for events on status messages.
 */
public interface StatusMessageListener {
	/**
	 * Each callback receives the id of the status message it concerns.
	 */
	void messageShown(int messageId);
	void messageTimeout(int messageId);
	void messageSelected(int messageId);
	void messageDismissed(int messageId);
}
