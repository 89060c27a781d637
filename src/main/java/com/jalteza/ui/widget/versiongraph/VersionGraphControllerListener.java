package com.jalteza.ui.widget.versiongraph;

import java.util.List;

/**
 * Listener interface for version graph controller.
 * 
 */
public interface VersionGraphControllerListener {
	/**
	 * Called with the new state after each selection change, and once when the listener is added.
	 */
	public void selection(SelectionState state);

	/**
	 * During notifications, called right after selection with that state's actions.
	 */
	public void setActions(List actions);
}
