package com.jalteza.ui.widget.dashboard.tree;

import com.jalteza.infrastructure.ui.widget.tree.TreePath;

/**
 * A path used for the "book end space" at the end of the tree.
 */
public class WatchItemBookEndPath extends WatchItemActivityPath {
	
	/**
	 * Constructs an instance.
	 * @param parent The path to the parent.
	 * @param id The path id.
	 */
	public WatchItemBookEndPath(TreePath parent, String id) {
		// The id becomes the last path element, and so also the path's toString.
		super(parent, id);
	}
}
