package com.jalteza.infrastructure.ui.widget;

/**
 * ActionExecutor
 * 
 * Defines an object that executes actions.
 * 
 */
public interface ActionExecutor {

	/**
	 * Execute an action.
	 * 
	 * @param action the Action to execute
	 * @return true if the action executed, false otherwise
	 */
	public boolean execute(final AbstractAction action);
}
