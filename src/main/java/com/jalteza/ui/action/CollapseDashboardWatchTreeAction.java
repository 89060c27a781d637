/*
 * Collapses the dashboard watch tree by delegating to the dashboard controller.
 */
package com.jalteza.ui.action;

import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.ui.widget.dashboard.DashboardController;

public class CollapseDashboardWatchTreeAction extends AbstractAction {

    private DashboardController controller;
    

    public CollapseDashboardWatchTreeAction(DashboardController controller) {
        super(Resources.getString("dashboard.action.collapse.tree"));
        this.controller = controller;

    }

    protected void performAction() throws ApplicationException {       
        // No confirmation or enabled check is made. Every run collapses the tree.
        this.controller.collapseTree();
    }
}
