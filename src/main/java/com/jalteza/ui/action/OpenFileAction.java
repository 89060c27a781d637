package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.resource.EntityUtilities;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.ui.util.Icon;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.infrastructure.ui.widget.list.DefaultListModel;
import com.jalteza.ui.widget.FileChoiceDialog;
import com.jalteza.util.Verify;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;

/**
 * Execute the command to open the file, if necessary prompt the user to select
 * among several files. Display appropriate messages if the files are not
 * reachable or we can not open a requested backup.
 */
public class OpenFileAction extends AbstractAction {
  private static final Logger logger =
      Logger.getLogger(OpenFileAction.class);

  private FileEntity[] fileEntities;
  private Composite parent;
  private Icon titleIcon;
  private CommandLibrary library;
  /**
   * Convenience form that wraps a single entity in a one-element array, so the choice prompt is
   * never shown.
   */
  public OpenFileAction(Composite parent,
    CommandLibrary library,
    FileEntity fileEntity,
    Icon titleIcon) {
    this(parent, library, new FileEntity[] {fileEntity}, titleIcon);
  }

  /**
   * Parent, library and the array must be non-null. titleIcon is not checked here; it is only
   * handed to the choice dialog.
   */
  public OpenFileAction(Composite parent,
    CommandLibrary library,
    FileEntity[] fileEntities,
    Icon titleIcon) {
    super(Resources.getString("openfileaction.action.name"));
    Verify.argumentNotNull(parent);
    Verify.argumentNotNull(library);
    Verify.argumentNotNull(fileEntities);
    this.parent = parent;
    this.titleIcon = titleIcon;
    this.library = library;
    setFileEntities(fileEntities);
  }

  public String getActionKey() {
    return "open.file";
  }

  protected void performAction() throws ApplicationException {
    Verify.argument(fileEntities != null);

    // The array must hold at least one entity, or this index throws. With exactly one entity it is
    // opened without any prompt.
    FileEntity fileEntity = fileEntities[0];

    if (fileEntities.length > 1) {
      fileEntity = promptForFile(fileEntities); // user may cancel the prompt
    }

    if (fileEntity != null) {
      executeOpenCommand(fileEntity);
    }

  }

  /**
   * The backup test runs before the reachability test, so a non-email backup never reaches
   * isReachable. Email backups fall through and are opened in place like live files.
   */
  private void executeOpenCommand(FileEntity fileEntity) {
    assert fileEntity != null;

    // Backup files don't get moved out of their archive (ever).  If they are
    // a nextpage managed email file, we can just open them. If they are a
    // backup of any other document, we need to make a copy which we will open.
    if (fileEntity.isBackup() && !fileEntity.isEmail()) {
      File fileToOpen = getBackupFile(fileEntity); // user may cancel the save
      if (fileToOpen != null) {
        try {
          library.getOpenFileCommand(fileToOpen).execute();
        } catch (ApplicationException e) {
          // unlikely and no means to recover.
          displayErrorMessageOnOpenFailure(fileEntity);
        }
      }
      // Return here so a backup copy is never also passed to the live-file open below.
      return;
    }

    // Live files may not be reachable.
    if (!fileEntity.isReachable()) {
      MessageBox msgBox = new MessageBox(parent.getShell(), SWT.ICON_ERROR | SWT.OK);
      msgBox.setText(Resources.getString("file-primitive.unreachable.title"));
      msgBox.setMessage(Resources.getString("file-primitive.unreachable", fileEntity));
      msgBox.open();
      return;
    }

    // Must be a live file from the normal live folders
    try {
      library.getOpenFileCommand(fileEntity).execute();
    } catch (ApplicationException e) {
      // unlikely and no means to recover.
      displayErrorMessageOnOpenFailure(fileEntity);
    }
  }

  private void displayErrorMessageOnOpenFailure(FileEntity fileEntity) {
    MessageBox msgBox = new MessageBox(parent.getShell(), SWT.ICON_ERROR | SWT.OK);
    msgBox.setText(Resources.getString("file-primitive.open.failure.title"));
    msgBox.setMessage(Resources.getString("file-primitive.open.failure", fileEntity));
    msgBox.open();
  }

  /**
   * Returns null both when the user cancels the save and when preparing the copy throws. In the
   * failure case the user has already seen an error box, so callers only skip the open.
   */
  private File getBackupFile(FileEntity fileEntity) {
    File fileToOpen;
    try {
      PrepToOpenAction action = new PrepToOpenAction(parent, fileEntity);
      action.execute();
      fileToOpen = action.getFile();
    } catch (Exception e) {
      logger.error("Could not create file a copy of " + fileEntity.getPath(), e);
      MessageBox msgBox = new MessageBox(parent.getShell(), SWT.ICON_ERROR | SWT.OK);
      msgBox.setText(Resources.getString("file-primitive.save.failure.title"));
      msgBox.setMessage(Resources.getString("file-primitive.save.failure", fileEntity));
      msgBox.open();
      fileToOpen = null;
    }
    return fileToOpen;
  }

  private FileEntity promptForFile(FileEntity[] entities) {
    // Each label is paired with its entity so the dialog selection can be cast back to FileEntity.
    DefaultListModel model = new DefaultListModel(false);
    for (int i = 0; i < entities.length; i++) {
      FileEntity fileEntity = entities[i];
      String label;
      if (fileEntity.isEmail()) {
        label = EntityUtilities.getEmailLabel(fileEntity);
      } else if (fileEntity.isCategoryArchived()) {
        label = Resources.getString("openfileaction.archived.file.label");
      } else {
        label = fileEntity.getPath();
      }
      model.add(label, fileEntity);
    }
    FileChoiceDialog dlg;
    // The dialog blocks until it is closed, and the selection is read only afterwards. A null
    // selection ends the action without opening anything.
    dlg = new FileChoiceDialog(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL, model, titleIcon);
    dlg.setBlockOnOpen(true);
    dlg.open();
    return (FileEntity)dlg.getSelection();
  }

  private void setFileEntities(FileEntity[] fileEntities) {
    assert null != fileEntities: "FileEntity array cannot be null";
    this.fileEntities = fileEntities;
  }

  /**
   * Enabled when at least one non-null entity has an open command that can execute. Null entries
   * are skipped, and an empty array yields false.
   */
  public boolean isEnabled() {
    for (int i = 0; fileEntities != null && i < fileEntities.length; i++) {
      FileEntity fileEntity = fileEntities[i];
      if (null != fileEntity && library.getOpenFileCommand(fileEntity).canExecute()) {
        return true;
      }
    }
   	return false;
  }

}
