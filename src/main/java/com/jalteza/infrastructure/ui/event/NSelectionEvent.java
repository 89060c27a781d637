package com.jalteza.infrastructure.ui.event;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;

/**
 * An extension to the SWT provided selection event class.  Provides the ability
 * add metadata to the normal SWT selection event fields.
 */
public class NSelectionEvent extends SelectionEvent {
	private String actionId;
	private Object actionArg;

	/**
	 * Constructor which constructs the argument for the super-class.
	 * @param selectedWidget The widget that is providing the event to the listener. 
	 * @param actionId The action identifier.
	 * @param actionArg The argument for the action.
	 */
	public NSelectionEvent(Widget selectedWidget, String actionId, Object actionArg) {
		// SWT copies fields from this bare Event, so only widget is set and the rest keep Event
		// defaults.
		super(getEvent(selectedWidget));
		this.actionId = actionId;
		this.actionArg = actionArg;
	}	
	
	/**
	 * Constructor which constructs the argument for the super-class.
	 * @param selectedWidget The widget that is providing the event to the listener. 
	 */
	public NSelectionEvent(Widget selectedWidget) {
		// With this constructor, getActionId and getActionArg return null.
		this(selectedWidget, null, null);
	}
	
	/**
	 * This is static because it runs inside the super(...) argument, before any instance state
	 * exists.
	 */
	private static Event getEvent(Widget selectedWiget) {
		Event e = new Event();
		e.widget = selectedWiget;	
		return e;
	}
	
	/**
	 * Get the action identifier that describes this selection event.
	 * 
	 * @return The string action identifier
	 */
	public String getActionId() {
		return actionId;		
	}
	
	/**
	 * Get the argument for the action.
	 * 
	 * @return The action argument
	 */
	public Object getActionArg() {
		return actionArg;		
	}

}
