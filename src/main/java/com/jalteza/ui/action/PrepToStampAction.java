/*
 * Works out which file on disk can be written for stamping a FileEntity, showing dialogs on a
 * shell along the way. performAction tests, in this order: unreachable, open with unsaved changes,
 * backup, fixed, read-only live, and writable live. Some branches set writableFile directly;
 * backups go to PrepToOpenAction in its non-open mode. Fixed files that the user agrees to copy go
 * through promptAndSave from the base class. Callers read getWritableFile after execute; it is
 * null when no file was produced.
 */
package com.jalteza.ui.action;

import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.os.windows.Win32Impl;
import com.jalteza.util.Verify;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Prepare a file for stamping. getWritableFile() returns a writable file on
 * disk, or null if the file can not be stamped for some reason.
 */
public class PrepToStampAction extends PromptAndSaveAbstractAction {
  private static final Logger logger =
      Logger.getLogger(PrepToStampAction.class);

  private Shell parent;
  private FileEntity fileEntity;
  private File writableFile;

  /**
   * Only the composite's shell is kept, so every dialog is parented to the top-level window.
   */
  public PrepToStampAction(Composite parent, FileEntity fileEntity) {
    this(parent.getShell(), fileEntity);
  }

  public PrepToStampAction(Shell parent, FileEntity fileEntity) {
    Verify.argumentNotNull(parent);
    Verify.argumentNotNull(fileEntity);
    this.parent = parent;
    this.fileEntity = fileEntity;
  }

  public File getWritableFile() {
    return writableFile;
  }

  protected void performAction() throws ApplicationException {
    // Only the fixed-file branch leaves this true, and only when the user does not cancel; every
    // other branch clears it.
    boolean promptToSave = true;
    if (!fileEntity.isReachable()) {
      displayMessageBox(parent,
          SWT.ICON_ERROR | SWT.OK,
          Resources.getString("file-primitive.unreachable.title"),
          Resources.getString("file-primitive.unreachable", fileEntity));
      promptToSave = false;

    } else if (fileEntity.isOpen() && fileEntity.isModified()) {
      displayMessageBox(parent,
          SWT.ICON_WARNING | SWT.OK,
          Resources.getString("file-primitive.dirty.save.title"),
          Resources.getString("file-primitive.dirty.save", fileEntity));
      promptToSave = false;

    } else if (fileEntity.isBackup()) {
      try {
        // Use PrepToOpenAction to get a writable file for the backup.
        PrepToOpenAction action = new PrepToOpenAction(parent, fileEntity, false);
        action.execute();
        writableFile = action.getFile();
        promptToSave = false;
      } catch (Exception e) {
        logger.error("", e);
        // some kind of problem, display error message.
        displayMessageBox(parent,
            SWT.ICON_WARNING | SWT.OK,
            Resources.getString("file-primitive.unreachable.title"),
            Resources.getString("file-primitive.unreachable", fileEntity));
        promptToSave = false;
      }

    } else if (fileEntity.isFixed()) {
      int button = displayMessageBox(parent,
          SWT.ICON_WARNING | SWT.OK | SWT.CANCEL,
          Resources.getString("file-primitive.fixed.make.copy.title"),
          Resources.getString("file-primitive.fixed.make.copy", fileEntity));
      if (button == SWT.CANCEL) {
        promptToSave = false; // use the file as is
      }

    } else if (fileEntity.isLive() && !isWritable(fileEntity)) {
      // Offer to make the read-only file writable instead of making a copy.
      int button = displayMessageBox(parent,
          SWT.ICON_WARNING | SWT.OK | SWT.CANCEL,
          Resources.getString("file-primitive.readonly.make-writable.title"),
          Resources.getString("file-primitive.readonly.make-writable", fileEntity));
      if (button == SWT.OK) {
        // If the attribute change fails, the user only sees a warning and writableFile stays null.
        // On success, the original path is used.
        if (!makeWritable(fileEntity)) {
            displayMessageBox(parent,
                SWT.ICON_WARNING | SWT.OK | SWT.CANCEL,
                Resources.getString("file-primitive.readonly.cant-make-writable.title"),
                Resources.getString("file-primitive.readonly.cant-make-writable", fileEntity));
        } else {
          writableFile = new File(fileEntity.getPath());
        }
      }

      promptToSave = false;
      
    } else {
      // writable live file, use it as is
      writableFile = new File(fileEntity.getPath());
      promptToSave = false;
    }

    // Any failure in promptAndSave is logged and shown as an unreachable message, and writableFile
    // is left unset.
    if (promptToSave) {
      try {
        writableFile = promptAndSave(parent, fileEntity);
      } catch (Exception e) {
        logger.error("Failed to save file", e);
        displayMessageBox(parent,
          SWT.ICON_ERROR | SWT.OK,
          Resources.getString("file-primitive.unreachable.title"),
          Resources.getString("file-primitive.unreachable", fileEntity));
      }
    }
  }

  /**
   * java.io.File.canWrite also returns false for a missing file, which leads to the make-writable
   * offer.
   */
  protected boolean isWritable(FileEntity fileEntity) {
    // Essentially, can we write to the file.
    return (new File(fileEntity.getPath())).canWrite();
  }

  protected boolean makeWritable(FileEntity fileEntity) {
      Win32Impl impl = new Win32Impl();
      // 128 is the Windows FILE_ATTRIBUTE_NORMAL attribute
      return impl.SetFileAttributes(fileEntity.getPath(), 128);
  }
}
