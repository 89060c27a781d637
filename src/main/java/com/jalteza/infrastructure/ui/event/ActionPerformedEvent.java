package com.jalteza.infrastructure.ui.event;

import com.jalteza.infrastructure.ui.widget.Action;
import com.jalteza.util.Verify;

/**
 * The <code>ActionPerformedEvent</code> is fired upon receipt of an
 * action created by an dispatched, but not yet executed.
 * 
 */
public class ActionPerformedEvent {

	private Action action;
	
	public ActionPerformedEvent(Action action) {
		// A null action is rejected here, so getActionId can dereference action without a check.
		Verify.argumentNotNull(action);
		this.action = action;
	}
	
	public Action getAction() {
		return action;
	}
	
	public String getActionId() {
		// The id is the concrete class name, so every instance of one Action class shares the same
		// id.
		return action.getClass().getName();
	}
	
}
