package com.jalteza.infrastructure.ui.event;

/**
 * The <code>ModelChangedListener</code> defines the interface
 * for those objects which want to know when the model was changed.  
 */
public interface ModelChangedListener {
	/**
	 * The defined interface called when a Model's state is modified.
	 */
	void modelChanged(ModelChangedEvent event);
}
