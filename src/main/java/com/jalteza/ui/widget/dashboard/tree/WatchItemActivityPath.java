package com.jalteza.ui.widget.dashboard.tree;

import com.jalteza.infrastructure.ui.widget.tree.TreePath;

/**
 * A path used for activity nodes in the tree.
 */
public class WatchItemActivityPath extends WatchItemPath {

	/**
	 * Activity nodes inherit the WatchItemPath defaults: draggable, not expandable, not temporary,
	 * no drops.
	 */
	public WatchItemActivityPath(TreePath parent, Object lastPathElement) {
		super(parent, lastPathElement);
	}
	
	public WatchItemActivityPath(TreePath parent, String lastPathElement) {
		super(parent, lastPathElement);
	}
}
