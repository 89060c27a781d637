package com.jalteza.ui.action;

import com.jalteza.domain.group.ProjectManager;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.ui.widget.dashboard.DisplayAdapter;
import com.jalteza.ui.widget.dashboard.adapters.ItemAdapter;
import com.jalteza.util.Verify;

import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Removes a document from a group.
 *
 */
public class RemoveDocumentFromGroupAction extends AbstractAction {
    private Shell shell;
    private ProjectManager projectManager;
    private DisplayAdapter adapter;
    /**
     * Defaults to prompting before removal.
     */
    private boolean confirmRemoval = true;
    private static MessageFormat formatter = new MessageFormat("");

    /**
     * Construct the action.
     *
     * @param shell - The shell to use for confirmation dialogs
     * @param projectManager - the project manager
     * @param adapter - the adapter for this item in the group list. If an ItemAdapter,
     *          the action will remove this document from its group
     */
    public RemoveDocumentFromGroupAction(Shell shell, ProjectManager projectManager,
                                         DisplayAdapter adapter) {
        super(Resources.getString("dashboard.action.remove.document"));
        Verify.argumentNotNull(shell);
        Verify.argumentNotNull(projectManager);
        this.shell = shell;
        this.projectManager = projectManager;
        // The adapter may be null. isEnabled() then returns false and performAction() does
        // nothing.
        this.adapter = adapter;
    }

    /**
     * Sets whether the action should confirm removal before proceeding.
     *
     * @param confirm true if the user should be prompted before the item is removed
     */
    public void setConfirmRemoval(boolean confirm) {
        confirmRemoval = confirm;
    }

    /**
     * {@inheritDoc}
     */
    protected void performAction() throws ApplicationException {
        if (adapter == null) {
            return;
        }

        if (confirmRemoval) {
            MessageBox msgBox = new MessageBox(shell, SWT.CANCEL | SWT.OK | SWT.ICON_QUESTION);
            msgBox.setText(Resources.getString("dashboard.remove.document.prompt.title"));
            msgBox.setMessage(Resources.getString("dashboard.remove.document.prompt.message"));

            // Anything other than OK, including Cancel or closing the box, leaves the member in
            // place.
            if (SWT.OK != msgBox.open()) {
                return;
            }
        }
        // The member is removed by the adapter's id.
        projectManager.deleteProjectMember(adapter.getId());
    }

    /**
     * Returns true if the action should be enabled.
     *
     * @return true if the group is an item, else false
     */
    public boolean isEnabled() {
        // instanceof is false for a null adapter. Only item adapters enable removal.
        return adapter instanceof ItemAdapter;
    }
}
