package com.jalteza.ui.action;

import com.jalteza.domain.group.ProjectManager;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.ui.widget.dashboard.DisplayAdapter;
import com.jalteza.ui.widget.dashboard.adapters.GroupAdapter;
import com.jalteza.util.Verify;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Removes a group after the user confirms the removal.
 *
 */
public class RemoveGroupAction extends AbstractAction {
    private Shell shell;
    private ProjectManager projectManager;
    private DisplayAdapter adapter;

    /**
     * Construct the action.
     *
     * @param shell - The shell to use for confirmation dialogs
     * @param projectManager - the project manager
     * @param adapter - the adapter for the group to remove.
     */
    public RemoveGroupAction(Shell shell, ProjectManager projectManager,
                                      DisplayAdapter adapter) {
        super(Resources.getString("dashboard.action.delete.group"));
        Verify.argumentNotNull(shell);
        Verify.argumentNotNull(projectManager);
        // Unlike document removal, a null adapter is rejected here.
        Verify.argumentNotNull(adapter);
        this.shell = shell;
        this.projectManager = projectManager;
        this.adapter = adapter;
    }

    /**
     * {@inheritDoc}
     */
    protected void performAction() throws ApplicationException {
        // The user is always asked, with no option to skip confirmation.
        MessageBox msgBox = new MessageBox(shell, SWT.CANCEL | SWT.OK | SWT.ICON_QUESTION);
        msgBox.setText(Resources.getString("dashboard.action.remove.confirm.title"));
        msgBox.setMessage(Resources.getString("dashboard.action.remove.confirm"));
        int response = msgBox.open();

        // The group is deleted only on OK. Cancel or closing the box does nothing.
        if ((SWT.OK == response)) {
            projectManager.deleteProject(adapter.getId());
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEnabled() {
        // Always allow the current group to be deleted, unless this is the last.
        return adapter instanceof GroupAdapter
                && projectManager.getProjects().size() > 1;
    }
}
