/*
 * Asks the user for a group name in a dialog and registers it through the project manager. When
 * the name already exists, an error box lets the user retry or give up. Closing the prompt without
 * a name ends the action with no change, and any other failure is logged and reported once before
 * the action stops.
 */
package com.jalteza.ui.action;

import com.jalteza.domain.group.DuplicateProjectException;
import com.jalteza.domain.group.ProjectManager;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.infrastructure.ui.widget.PromptForInputDialog;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * A action for adding a group
 */
public class CreateGroupAction extends AbstractAction {

  private static final Logger logger = Logger.getLogger(CreateGroupAction.class);

  private Shell shell;

  private ProjectManager projectManager;

  /**
   * Constructor.
   * @param shell The shell for opening the dialog.
   * @param projectManager The project manager.
   */
  public CreateGroupAction(Shell shell, ProjectManager projectManager) {
    super(Resources.getString("dashboard.action.add.group"));
    // Both arguments are rejected here when null, so performAction can use them without checks.
    Verify.argumentNotNull(shell);
    Verify.argumentNotNull(projectManager);

    this.shell = shell;
    this.projectManager = projectManager;
  }

  /**
   * @see com.jalteza.infrastructure.ui.widget.AbstractAction#performAction()
   */
  protected void performAction() throws ApplicationException {
    // prompt user for group name (and retry if required)
    boolean done = false;
    // Loops until the group is added, the user cancels, or an unexpected error has been reported.
    while (!done) {
      // show dialog
      PromptForInputDialog dlgGroup = new PromptForInputDialog(shell,
                                                               Resources.getString("dashboard.action.add.group.name.title"),
                                                               Resources.getString("dashboard.action.add.group.name.prompt"));
      String groupName = dlgGroup.show();
      // A null result means the prompt was dismissed, so the action returns without adding
      // anything or showing a message.
      if (groupName == null) {
        return;
      }
      try {
        // try to add the group
        projectManager.addProject(groupName);
        // Reached only if addProject returned without throwing.
        done = true;
      } catch (DuplicateProjectException dpe) {
        // prompt for retry
        MessageBox msgBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK | SWT.CANCEL);
        msgBox.setText(Resources.getString("dashboard.action.add.group.exists.title"));
        msgBox.setMessage(Resources.getString("dashboard.action.add.group.exists",
                                              groupName));
        // OK leaves done false and shows the name prompt again. Cancel sets done and ends the
        // loop.
        done = (msgBox.open() == SWT.CANCEL);
      } catch (Exception e) {
        // Any other exception is logged with the attempted name and shown as a generic error, with
        // no chance to retry.
        logger.error("Failed to create group: " + groupName, e);
        MessageBox msgBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
        msgBox.setText(Resources.getString("dashboard.action.add.group.error.title"));
        msgBox.setMessage(Resources.getString("dashboard.action.add.group.error"));
        msgBox.open();
        done = true;
      }
    }
  }
}
