package com.jalteza.infrastructure.ui.event;

/**
 * Notified when a task placed in an ExecutionQueue finishes, with its return value in the event.
 */
public interface QueuedExecutionListener {
    /**
     * Event interface called when an event has finished.
     * @param event The event that describes the listener.
     */
	void executionComplete(QueuedExecutionEvent event);
}
