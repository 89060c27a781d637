/*
 * Clears the dashboard's most-recently-used list after an OK/Cancel confirmation, and takes its
 * enabled state from the dashboard controller.
 */
package com.jalteza.ui.action;

import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.ui.widget.dashboard.DashboardController;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class ClearRecentActivityAction extends AbstractAction {

    private DashboardController controller;
    private Shell shell;

    public ClearRecentActivityAction(Shell shell, DashboardController controller) {
        super(Resources.getString("dashboard.action.clear.recent.activity"));
        this.shell = shell;
        this.controller = controller;

    }

    /**
     * Asks for confirmation first. The MRU list is cleared only when the dialog returns SWT.OK. Any
     * other response leaves the list unchanged.
     */
    protected void performAction() throws ApplicationException {

        // The box belongs to the given shell, and open() blocks until the user answers. The
        // returned button id decides the outcome.
        MessageBox msgBox = new MessageBox(this.shell, SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
        msgBox.setText(Resources
                .getString("dashboard.action.ok-cancel.clear-recent.title"));
        msgBox.setMessage(Resources
                .getString("dashboard.action.ok-cancel.clear-recent"));

        int response = msgBox.open();
        if (SWT.OK == response) {
            this.controller.clearMRUList();
        }

    }

    public boolean isEnabled() {
        // Queried from the controller on each call, so enablement follows the current list state.
        return this.controller.isClearMRUListEnabled();
    }

}
