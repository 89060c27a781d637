package com.jalteza.ui.action;

import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.ui.widget.dashboard.DashboardController;
import com.jalteza.ui.widget.dashboard.DisplayAdapter;
import com.jalteza.ui.widget.dashboard.adapters.GroupAdapter;
import com.jalteza.util.Verify;

/**
 * Represents the ability to change the name of an existing group.
 */
public class RenameDashboardGroupAction extends AbstractAction {
	private DashboardController controller;
    private DisplayAdapter adapter;

    /**
     * Constructs the action for the given controller and adapter.
     *
     * @param controller the Dashbaord Controller
     * @param adapter the Adapter for this group
     */
    public RenameDashboardGroupAction(DashboardController controller, DisplayAdapter adapter) {
        super(Resources.getString("dashboard.action.rename.group"));
        Verify.argumentNotNull(controller);
        Verify.argumentNotNull(adapter);
        this.controller = controller;
        this.adapter = adapter;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEnabled() {
        // Only group adapters can be renamed. Items and other adapters leave the action disabled.
        return adapter instanceof GroupAdapter;
    }

    /**
     * {@inheritDoc}
     */
    protected void performAction() throws ApplicationException {
        // This only starts editing through the controller. The action itself neither reads nor
        // applies a new name.
        controller.editTreeItem();
    }
}
