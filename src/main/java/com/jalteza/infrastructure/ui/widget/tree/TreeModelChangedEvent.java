package com.jalteza.infrastructure.ui.widget.tree;

import java.util.EventObject;

/**
 * Event to indicate a model has changed in some way
 * 
 */
public class TreeModelChangedEvent extends EventObject {

    /**
     * Values run consecutively from 1 to 4, so new codes must keep the chain. DefaultTreeModel
     * sends only ADDED and REMOVED.
     */
    public static final int ADDED = 1;
    public static final int REMOVED = ADDED + 1;
    public static final int UPDATED = REMOVED + 1;
    public static final int SELECTION_CHANGED = UPDATED + 1;

    private TreePath path;
    private int change;

    /**
     * Constructor
     * 
     * @param source The item that originated the event
     * @param path The TreePath that has been affected by this event
     * @param change What has occurred on the TreePath
     */
    public TreeModelChangedEvent(Object source, TreePath path, int change) {
        // EventObject rejects a null source with IllegalArgumentException.
        super(source);
        this.path = path;
        this.change = change;
    }

    /**
     * Get the TreePath that has changed
     * 
     * @return The path that has been affected by this event
     */
    public TreePath getPath() {
        return path;
    }

    /**
     * Get the type of change this event is
     * 
     * @return The type of change this event is
     */
    public int getChange() {
        return change;
    }

}
