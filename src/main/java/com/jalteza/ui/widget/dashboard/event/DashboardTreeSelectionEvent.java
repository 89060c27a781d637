package com.jalteza.ui.widget.dashboard.event;

import com.jalteza.infrastructure.ui.widget.tree.TreePath;

/**
 * Fired by the dashboard controller when an item of the watch tree is selected.
 */
public class DashboardTreeSelectionEvent
{
    private TreePath treePath;

    public DashboardTreeSelectionEvent(TreePath treePath)
    {
        this.treePath = treePath;
    }

    /**
     * @return the path of the selected tree item
     */
    public TreePath getTreePath()
    {
        return treePath;
    }
}
