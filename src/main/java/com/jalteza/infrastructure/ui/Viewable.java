package com.jalteza.infrastructure.ui;

/**
 * Simple interface for marking an object (typically a <i>component</i>
 * which can be activated in a user interface) as being <i>viewable</i> 
 * or <i>not viewable</i> to a particular individual (through her system's 
 * user interface.
 * 
 *
 */
public interface Viewable {

	/**
	 * false keeps the component out of the current user's interface.
	 */
	boolean isViewable();
	
}
