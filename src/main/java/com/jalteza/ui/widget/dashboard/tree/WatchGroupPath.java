package com.jalteza.ui.widget.dashboard.tree;

import com.jalteza.domain.group.GroupEntity;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.ui.widget.tree.TreePath;

public class WatchGroupPath extends TreePath {
	
	private Identifier groupId = null;
	private boolean dropAllowed = true;
	
	/**
	 * @param group
	 */
	public WatchGroupPath(GroupEntity group) {
		super(group.getLabel());
		groupId = group.getId();
	}
	
	/**
	 * @param paths
	 */
	public WatchGroupPath(Object [] paths) {
		super(paths);
	}
	
	/**
	 * @param parent
	 * @param child
	 */
	public WatchGroupPath(TreePath parent, String child) {
		super(parent, child);
	}
	
	/**
	 * @param parent
	 * @param lastPathElement
	 */
	public WatchGroupPath(TreePath parent, Object lastPathElement) {
		super(parent, lastPathElement);
	}
	
	/**
	 * Hashes on the group id, which only the GroupEntity constructor sets; with the other
	 * constructors groupId stays null and the path's own hash is used.
	 */
	public int hashCode() {
	    return groupId == null ? super.hashCode() : groupId.hashCode();
	}
	
	/**
	 * Groups always report expandable, whatever children they hold.
	 */
	public boolean isExpandable() {
		return true;
	}
	
	public void setDropAllowed(boolean dropAllowed) {
		this.dropAllowed = dropAllowed;
	}
	
	public boolean isDropAllowed() {
		return this.dropAllowed;
	}
	
	/**
	 * Groups can be drop targets, switchable through setDropAllowed, but can never be dragged.
	 */
	public boolean isDragAllowed() {
		return false;
	}

	public String getToolTip() {
		return "This is a watch group\nLine two";
	}
	
	public Identifier getGroupId() {
	    return groupId;
	}
}
