package com.jalteza.infrastructure.ui.widget.tree;

/**
 * Interface to receive notifications when the underlying model changes
 * 
 */
public interface TreeModelListener {
    /**
     * Signal that the model has changed and give extra information about what has changed.
     * 
     * @param e The event that describes what has changed in the model
     */
    public void modelChanged(TreeModelChangedEvent e);
}
