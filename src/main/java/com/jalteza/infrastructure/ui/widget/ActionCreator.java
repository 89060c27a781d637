package com.jalteza.infrastructure.ui.widget;

/**
 * ActionCreator
 * 
 * Defines an object that knows how to create an action.
 * 
 */
public interface ActionCreator {
	
	/**
	 * Create the Action
	 * 
	 * @param actionFactory the corresponding ActionFactory
	 * @return the Action
	 */
	public Action create(ActionFactory actionFactory);
}
