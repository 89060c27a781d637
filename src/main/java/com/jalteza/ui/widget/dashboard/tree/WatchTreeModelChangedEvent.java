package com.jalteza.ui.widget.dashboard.tree;

import com.jalteza.infrastructure.ui.widget.tree.TreeModelChangedEvent;
import com.jalteza.infrastructure.ui.widget.tree.TreePath;

public class WatchTreeModelChangedEvent extends TreeModelChangedEvent {
	/**
	 * These extra type codes say whether the latest or an outdated master version gained activity.
	 */
	public static final int ADDED_LATEST_MASTER_ACTIVITY = 4;
	public static final int ADDED_OUTDATED_MASTER_ACTIVITY = 5;
	
	/** 
	 * @param source The source of the event
	 * @param path The path that was added to the tree 
	 * @param type The type of change that was made to the tree
	 *        Should be one of the events defined in this class.
	 */
	public WatchTreeModelChangedEvent(Object source, TreePath path, int type) {
		super(source, path, type);
	}
	
}
