/*
 * A DisplayAdapter that also exposes the TreePath of its row.
 */
package com.jalteza.ui.widget.dashboard;

import com.jalteza.infrastructure.ui.widget.tree.TreePath;

public interface TreePathDisplayAdapter extends DisplayAdapter {
    public TreePath getTreePath();
}
