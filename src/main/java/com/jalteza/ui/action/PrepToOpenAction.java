package com.jalteza.ui.action;

import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.ui.exception.ActionException;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * This is a command to prepare a backup file so it can be opened for viewing.
 * The command handles a number of special cases:
 *  <ul>
 *    <li> In the deleted folder - refuse, unless it is an email
 *    <li> Archived  - ask if user wants to go on
 *    <li> Temporary - ask if the file should be copied or used directly
 *    <li> Otherwise - prompt for a copy to save
 *  </ul>
 */
public class PrepToOpenAction extends PromptAndSaveAbstractAction {
  private Composite parent;
  private FileEntity fileEntity;
  private boolean open;

  private File file;  // result

  public PrepToOpenAction(Composite parent, FileEntity fileEntity) {
    this(parent, fileEntity, true);
  }

  /**
   * Only backups are accepted. open=false is the stamping path, where a deleted email asks before
   * being copied instead of opening in place.
   */
  public PrepToOpenAction(Composite parent, FileEntity fileEntity, boolean open) {
    Verify.argumentNotNull(parent);
    Verify.argumentNotNull(fileEntity);
    Verify.argument(fileEntity.isBackup(), "File Entity must be a backup file");
    this.parent = parent;
    this.fileEntity = fileEntity;
    this.open = open;
  }

  protected void performAction() throws ApplicationException {
    // The deleted-folder checks come first, so a deleted non-email is refused even if it is also
    // archived or temporary.
    if (!fileEntity.isEmail() && fileEntity.isInDeletedFolder()) {
      displayMessageBox(parent,
          SWT.ICON_WARNING | SWT.OK,
          Resources.getString("file-primitive.restore.recycle-bin.title"),
          Resources.getString("file-primitive.restore.recycle-bin", fileEntity));
      file = null;
      return;
    } else if (fileEntity.isEmail() && fileEntity.isInDeletedFolder()) {
      if (open) {
        // When opening, no warning is shown; the file is opened directly.
        file = new File(fileEntity.getPath());
        return;
      } else {
        int button = displayMessageBox(parent,
            SWT.ICON_WARNING | SWT.OK | SWT.CANCEL,
            Resources.getString("file-primitive.fixed.make.copy.title"),
            Resources.getString("file-primitive.fixed.make.copy", fileEntity));
        // Cancel here means use the deleted email in place rather than saving a copy.
        if (button == SWT.CANCEL) {
          file = new File(fileEntity.getPath());
          return;
        }
      }
    } else if (fileEntity.isCategoryArchived()) {
      int button = displayMessageBox(parent,
          SWT.ICON_WARNING | SWT.OK | SWT.CANCEL,
          Resources.getString("file-primitive.restore.preserved.title"),
          Resources.getString("file-primitive.restore.preserved", fileEntity));
      if (button == SWT.CANCEL) {
        file = null;
        return;
      }
    } else if (fileEntity.isTemporary()) {
      int button = displayMessageBox(parent,
          SWT.ICON_WARNING | SWT.YES | SWT.NO,
          Resources.getString("file-primitive.restore.temp.title"),
          Resources.getString("file-primitive.restore.temp", fileEntity));
      // NO uses the temporary file in place. YES falls through to saving a copy.
      if (button == SWT.NO) {
        file = new File(fileEntity.getPath());
        return;
      }
    } else {
      // With assertions disabled, any other backup falls through to the save prompt.
      assert false; // should never get here
    }

    // prompt the user to save a copy of the file
    try {
      file = promptAndSave(parent, fileEntity);
    } catch (IOException e) {
      throw new ActionException("", e);
    }
  }

  /**
   * Get the file that can be opened.  May be null if the user cancels out of
   * the save operation.
   */
  public File getFile() {
    return file;
  }

}
