package com.jalteza.infrastructure.ui.event;

/**
 * Describes the interface which objects must implement if they are to
 * be notified when a change to a model happens.
 */
public interface ListModelListener {
    /**
     * Event interface called when an list model's state is modified.
     * @param event The event that describes the listener
     */
    void listChanged(ListModelChangedEvent event);
}
