package com.jalteza.infrastructure.ui.event;

import java.util.EventObject;

/**
 * Represents a change event to a <code>ChangeListener</code>.
 *
 */

public class ChangeEvent extends EventObject {
	
	/**
	 * <code>ACTION_ADD</code> indicates that the added
	 * elements were added to the model.
	 */
	public static final int ACTION_ADD = 0;
	
	/**
	 * <code>ACTION_REMOVE</code> indicates that the removed
	 * elements were removed to the model.	
	 */
	public static final int ACTION_REMOVE = 1;

	/**
	 * <code>ACTION_REFRESH</code> indicates that the elements were removed and new ones added.	
	 */
	public static final int ACTION_REFRESH = 2;
	
	/**
	 * <code>ACTION_UPDATE</code> indicates that object was updated in model	
	 */
	public static final int ACTION_UPDATE = 3;
	
	/**
	 * Expected to hold one of the ACTION_* constants, but any int is accepted and stored.
	 */
	protected int action;
	
	protected Object changedObject;
	/**
	 * Constructs a <code>ChangeEvent</code> object.
	 * 
	 * @param source The object on which the Event occurred.
	 * @param changedObject The object on which the event occurred.
	 * @param action Action, should be one of ACTION_ADD, ACTION_REMOVE, ACTION_REFRESH or ACTION_UPDATE.
	 */
	public ChangeEvent(Object source, Object changedObject, int action) {
		// EventObject throws IllegalArgumentException for a null source.
		super(source);
		// changedObject is not checked and may be null.
		this.changedObject = changedObject;
		this.action = action;
	}
	
	/**
	 * Get the action.
	 * @return int representing the action
	 */
	public int getAction() {
		return this.action;
	}
	
	/**
	 * Returns the changed object.
	 * @return changed object
	 */
	public Object getChangedObject() {
		return this.changedObject;
	}

}
