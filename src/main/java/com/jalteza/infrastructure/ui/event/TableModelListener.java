package com.jalteza.infrastructure.ui.event;

/**
 * Listener interface for "table changed" events.
 *
 */
public interface TableModelListener {

    /**
     * Event interface called when an table's state is modified.
     * @param event The event that describes the listener
     */
    void tableChanged(TableModelEvent event);
}
