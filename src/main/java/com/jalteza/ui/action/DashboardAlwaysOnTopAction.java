/*
 * Toggles whether the dashboard stays on top and reports that same state as the action's selected
 * flag, so a checked menu item can show it. The dashboard is fetched from the controller once, at
 * construction, and all later calls work on that instance.
 */
package com.jalteza.ui.action;

import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.integration.ui.Selectable;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.ui.widget.dashboard.Dashboard;
import com.jalteza.ui.widget.dashboard.DashboardController;

/**
 * Action to toggle whether the dashboard is always on top.
 */
public class DashboardAlwaysOnTopAction extends AbstractAction implements Selectable {

    DashboardController controller;

    Dashboard dashboard;

    /**
     * Constructor.
     * 
     * @param controller
     *            The controller managing the dashboard.
     */
    public DashboardAlwaysOnTopAction(DashboardController controller) {
        super(Resources.getString("dashboard.action.always.on.top"));
        this.controller = controller;
        // Cached here, so if the controller later returns a different dashboard, this action keeps
        // acting on the first one.
        dashboard = controller.getDashBoard();
    }

    /**
     * @see com.jalteza.infrastructure.ui.widget.AbstractAction#performAction()
     */
    protected void performAction() throws ApplicationException {
        // Each call flips the current state: on becomes off and off becomes on.
        if (dashboard.isAlwaysOnTop()) {
            dashboard.clearAlwaysOnTop();
        } else {
            dashboard.setAlwaysOnTop();
        }
    }

    /**
     * @see com.jalteza.infrastructure.integration.ui.Selectable#isSelected()
     */
    public boolean isSelected() {
        // Read live from the dashboard, so the check mark also follows changes made outside this
        // action.
        return dashboard.isAlwaysOnTop();
    }

    /**
     * @see com.jalteza.infrastructure.integration.ui.Selectable#useCheckedInterface(boolean)
     */
    public void useCheckedInterface(boolean useCheckedInterface) {
    }
}
