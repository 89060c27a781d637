/*
 * Action, labelled from resources, that calls expandTree on the DashboardController passed to its
 * constructor when performed; the controller is stored without a null check.
 */
package com.jalteza.ui.action;

import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.ui.widget.dashboard.DashboardController;

public class ExpandDashboardWatchTreeAction extends AbstractAction {
	DashboardController controller;
	
	public ExpandDashboardWatchTreeAction( DashboardController controller ) {
		super( Resources.getString( "dashboard.action.expand.tree" ) );
		this.controller = controller;
	}

	protected void performAction() throws ApplicationException {
		controller.expandTree();
	}
}
