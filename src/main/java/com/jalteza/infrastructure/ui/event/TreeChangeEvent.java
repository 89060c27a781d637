package com.jalteza.infrastructure.ui.event;

/**
 * Represents a tree change event to a <code>ChangeListener</code>.
 *
 */

public class TreeChangeEvent extends ChangeEvent {
	/**
	 * This is the tree parent of changedObject and is not checked for null.
	 */
	private Object parent;
	
	/**
	 * Constructs a <code>TreeChangeEvent</code> object.
	 * 
	 * @param source The object on which the Event occurred.
	 * @param changedObject The object on which the event occurred.
	 * @param parent The parent object of the changed object in the tree.
	 * @param action Action, should be one of ACTION_ADD, ACTION_REMOVE, ACTION_REFRESH or ACTION_UPDATE.
	 */
	public TreeChangeEvent(Object source, Object changedObject, Object parent, int action) {
		// EventObject rejects a null source, and action is stored unchecked, as in ChangeEvent.
		super(source, changedObject, action);
		this.parent = parent;
	}
	
	
	/**
	 * Returns the parent object.
	 * @return The parent object.
	 */
	public Object getParent() {
		return this.parent;
	}
}
