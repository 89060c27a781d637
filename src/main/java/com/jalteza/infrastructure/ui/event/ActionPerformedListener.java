package com.jalteza.infrastructure.ui.event;

/**
 * The <tt>ActionPerformedListener</tt> interface defines an object
 * that is subscribed to receive notification of user-initiated actions
 * within the system.
 *
 */
public interface ActionPerformedListener {
	
	/**
	 * Called for an action that has been dispatched but not yet executed.
	 */
	void actionPerformed(ActionPerformedEvent event);
	
}
