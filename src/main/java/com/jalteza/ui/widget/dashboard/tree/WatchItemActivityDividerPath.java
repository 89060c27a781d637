package com.jalteza.ui.widget.dashboard.tree;

import com.jalteza.infrastructure.ui.widget.tree.TreePath;

/**
 * A path used for the "divider" in the tree.
 */
public class WatchItemActivityDividerPath extends WatchItemActivityPath {
	
	/**
	 * Every divider uses this same fixed label as its last path element.
	 */
	private static final String PATH_LABEL = "DIVIDER";
	
	/**
	 * @param parent The parent path.
	 */
	public WatchItemActivityDividerPath(TreePath parent) {
		super(parent, PATH_LABEL);
	}
}
