/*
 * Swaps the two current selections in the version graph. The controller is reached through the
 * service, the graph and its split pane each time the action runs rather than being stored, so it
 * uses whatever graph the service holds at that moment.
 */
package com.jalteza.ui.action;

import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.ui.widget.versiongraph.VersionGraphController;
import com.jalteza.ui.widget.versiongraph.VersionGraphService;

public class VGSwapSelectionsAction extends AbstractAction {
	VersionGraphService versionGraphService;

	public VGSwapSelectionsAction(VersionGraphService versionGraphService) {
		super(Resources.getString("vg.actions.swap"));
    this.versionGraphService = versionGraphService;
	}

	protected void performAction() throws ApplicationException {
		VersionGraphController controller = versionGraphService.getVersionGraph().getVersionGraphSplitPane().getVGController();		
		controller.swapSelections();
	}
}
