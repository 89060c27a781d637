/*
 * Lets the user save a copy of a version's file under a new name and then runs the make-master
 * command on that copy for the version's document. performAction first stops with a message box if
 * the version has no file or the file is unreachable. It then prepares a save dialog. A local file
 * is offered at its own path, with its extension as the filter. An archived or email file is first
 * staged to a temporary file and offered as "Document1" plus its extension in My Documents or the
 * first file-system root. After the user picks a path, the file is copied unless the path is
 * unchanged, and the command is validated and executed. On any failure a copy this action made is
 * deleted and an error dialog is shown.
 */
package com.jalteza.ui.action;

import com.jalteza.application.ApplicationContext;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.resource.ResourceString;
import com.jalteza.infrastructure.ui.Viewable;
import com.jalteza.infrastructure.ui.util.Icon;
import com.jalteza.infrastructure.ui.util.WindowsFileSystem;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.infrastructure.ui.widget.SmartMessageBox;
import com.jalteza.infrastructure.work.command.CommandExecutor;
import com.jalteza.ui.widget.ErrorDialogWithReport;
import com.jalteza.util.IoUtils;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class VGMakeMasterAction extends AbstractAction implements Viewable {

	private static final Logger logger = Logger.getLogger(VGMakeMasterAction.class);
	
	/**
	 * Error resource keys are built as prefix + exception message (+ this suffix for the title),
	 * so an ApplicationException with message "foo" looks up "vg.actions.saveasmaster.foo.title"
	 * and "vg.actions.saveasmaster.foo".
	 */
	private static final String RESOURCE_KEY_TITLE = ".title";
	private static final String RESOURCE_KEY_PREFIX = "vg.actions.saveasmaster.";
	
	private VersionEntity version;
	private Shell shell;
	private FileEntity fileEntity;
	private ApplicationContext appContext;
	private Icon dlgIcon;
  
	public VGMakeMasterAction(Shell shell, ApplicationContext appContext, Icon dlgIcon, 
      VersionEntity version) {
    
		super(Resources.getString("vg.actions.saveasmaster"));
		setDescription(Resources.getString("vg.actions.saveasmaster.tooltip"));
    
		this.appContext = appContext;
    this.shell = shell;    
		this.version = version;
		this.dlgIcon = dlgIcon;
    
		// The file entity is read once here, and performAction works only with this snapshot, not
		// with whatever the version returns later.
		this.fileEntity = version.getFileEntityForDisplay();
	}
  
  protected void performAction() throws ApplicationException {

		if (null == fileEntity) { 
      
			//No file is associated with this version.

			ResourceString title = Resources.get("vg.actions.saveasmaster.error.nofile.dlg.title");
			ResourceString message = Resources.get("vg.actions.saveasmaster.error.nofile.dlg.message");
			SmartMessageBox msgBox = new SmartMessageBox(dlgIcon, title, message);
			msgBox.open();	
			return;
		}

    if (!fileEntity.isReachable()) {
			//If it is an OsFileEntity and the file itself is not available, then
      //the user will not be able to Save As the file.  Notify user of this 
      //limitation.

			ResourceString title = Resources.get("vg.actions.saveasmaster.error.unavailable.dlg.title");
			ResourceString message = Resources.get("vg.actions.saveasmaster.error.unavailable.dlg.message");
			SmartMessageBox msgBox = new SmartMessageBox(dlgIcon, title, message);
			msgBox.open();	
			return;
    }
    
    File oldFile;
    String extension = "";
    // SWT.SAVE makes this a save dialog, and its open() returns null when the user cancels, which
    // skips all copying below.
    FileDialog fileDlg = new FileDialog(shell, SWT.SAVE);

    if (!fileEntity.isCategoryArchived() && !fileEntity.isEmail()) {
      
      //set to current file
      
			oldFile = ((OsFileEntity) fileEntity).getFile();
			// The helper's result gets a leading dot, so a helper result of "doc" yields extension
			// ".doc" and filter "*.doc".
			extension = "." + IoUtils.getFileExtension(oldFile);
			fileDlg.setFilterExtensions(new String[] {"*" + extension});
			// The full existing path is preselected, so accepting it unchanged makes the old and
			// new paths equal and skips the copy below.
			fileDlg.setFileName(oldFile.getAbsolutePath());
      
    } else {
      
			//Archived or email, so set to a temp file.
      
			try {
				oldFile = fileEntity.stageTempFile(null);
			} catch (Exception e) {
				// Any staging failure is caught, logged, shown to the user, and ends the action,
				// because there is no source file to copy.
				logger.warn("Error staging file: (user was notified)", e);
        
        ResourceString title = null;
        ResourceString message = null;
        
        String emessage = e.getMessage();
        // The email-client case is detected by a case-insensitive substring match on the exception
        // message; a null message falls through to the generic staging error.
        if (null != emessage && 
            emessage.toLowerCase().indexOf(
                "email client is not running") >= 0) {
            
              title =
                  Resources.get("vg.actions.saveasmaster.failure.outlook.not.running.title");
              message =
                Resources.get("vg.actions.saveasmaster.failure.outlook.not.running");
            
        } else {
  
          title = Resources.get("vg.actions.saveasmaster.error.staging.dlg.title");
          message = Resources.get("vg.actions.saveasmaster.error.staging.dlg.message");
        }
				
				SmartMessageBox msgBox = new SmartMessageBox(dlgIcon, title, message);
				msgBox.open();	
				return;
			}
      
			String oldFileName = oldFile.getName();
			// lastIndexOf takes the final dot, so "a.b.txt" gives ".txt"; with no dot the filter
			// is "*.*" and extension stays "", so the default name is just "Document1".
			int extIdx = oldFileName.lastIndexOf('.');
			if (extIdx >= 0) {
				extension = oldFileName.substring(extIdx);
				fileDlg.setFilterExtensions(new String[] {"*" + extension});
			} else {
        fileDlg.setFilterExtensions(new String[] { "*.*" } );
      }
      
      //File will Save As in MyDocuments.

			File defaultFile = getDefaultFile();			
			// If neither My Documents nor any root is found, no file name is preselected.
			if (null != defaultFile) {
				File defaultName = new File(defaultFile, "Document1" + extension);
				fileDlg.setFileName(defaultName.getAbsolutePath());				
			}
    }
		
    File newFile = null;
    boolean fileCopied = false;
		String newFileName = fileDlg.open();		
		if (null != newFileName) {
			try {
				newFile = new File(newFileName);
				// Paths are compared as absolute-path strings; when equal, fileCopied stays false,
				// so the cleanup in the handlers below never deletes the user's original file.
				if (!(oldFile.getAbsolutePath().equals(newFile.getAbsolutePath()))) {
	   			IoUtils.copyFile(oldFile, newFile);
          fileCopied = true;
        }
				CommandExecutor executor = 
					appContext.getCommandLibrary().getMakeMasterCommand(
						version.getDocument().getMasterId(),
						newFile, 
						fileEntity);
				// validate runs before execute; an ApplicationException from either is handled by
				// the second catch block.
				executor.validate();
				executor.execute();
 			} catch (IOException ioe) {
        
        // Only a file this action itself created is deleted, so a failure leaves no
        // half-registered copy behind.
        if (fileCopied && null != newFile) newFile.delete();
                
				logger.debug("Exception creating new file: " + newFileName, ioe);
				this.displayErrorDialog(
					Resources.getString("vg.actions.saveasmaster.error.ioerror.dlg.title"),
					Resources.getString("vg.actions.saveasmaster.error.ioerror.dlg.message"));
         
 			} catch (ApplicationException e) {
        
        if (fileCopied && null != newFile) newFile.delete();
        
				logger.debug("", e);
        
				//The exception message is used as the suffix of the resource keys
        //for the error dialog's title and message.
        
        String titleKey = RESOURCE_KEY_PREFIX + e.getMessage() + RESOURCE_KEY_TITLE; 
				// The handler below treats a looked-up string that still starts with the key
				// prefix as a missing resource.
				String title = Resources.getString(titleKey);                  
        
        String messageKey = RESOURCE_KEY_PREFIX + e.getMessage();
				// The message resource is formatted with the document's master as its argument.
				String message =  
					Resources.getString(messageKey,version.getDocument().getMaster());	
          
        // If either key is missing, the generic report dialog is shown instead of a dialog with a
        // raw key as its text.
        if (title.startsWith(RESOURCE_KEY_PREFIX) || 
            message.startsWith(RESOURCE_KEY_PREFIX)) {
          
          //One or both resource keys not found; show unkown failure dialog
          
          logger.warn("Exception retrieving resource for key: " + titleKey +
                      " or key: " +
                      messageKey);
          logger.warn("Exception that caused resource lookup: ", e);
          this.displayErrorDialogWithReport();    
          
        } else {
        
				  this.displayErrorDialog(title, message);
        }
 			} catch (RuntimeException re) {
        
        if (fileCopied && null != newFile) newFile.delete();

        //Rethrow when assertions are enabled
        boolean assertsEnabled = false;
        // The assignment inside assert runs only when assertions are enabled, so the exception is
        // rethrown in that mode and is otherwise logged and reported.
        assert assertsEnabled = true;
        if (assertsEnabled) throw re;
        logger.debug("", re);
        this.displayErrorDialogWithReport();
      } catch (Error e) {

        if (fileCopied && null != newFile) newFile.delete();

        //Rethrow when assertions are enabled
        boolean assertsEnabled = false;
        // Same assert idiom as above, applied to Errors.
        assert assertsEnabled = true;
        if (assertsEnabled) throw e;
        logger.debug("", e);        
        this.displayErrorDialogWithReport();
      }
		}
	}
	
	public boolean isEnabled() {
		return true;
	}
  
	public boolean isViewable() {
		return true;
	}

	private void displayErrorDialog(String title, String message) {
    
		// Modal error box with a single OK button, parented to the action's shell.
		MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
		box.setText(title);
		box.setMessage(message);
		box.open();	

	}

	/**
	 * Shows the generic "unknown failure" text in a dialog that offers an error report; used when
	 * no specific message can be resolved.
	 */
	private void displayErrorDialogWithReport() {
    
		String title = null;
		String message = null;
    
			title = Resources.getString("vg.actions.saveasmaster.failure.unknown.title");
			message =
				Resources.getString("vg.actions.saveasmaster.failure.unknown");
    
		ErrorDialogWithReport reportDlg = new ErrorDialogWithReport(title, message);
		reportDlg.open();
  
	}

	private File getDefaultFile() {
		//My Documents, or else the first file system root
		File defaultPath = 
			WindowsFileSystem.getMyDocumentsFolder();
    
		if (null == defaultPath) {
			File[] systemPaths = WindowsFileSystem.getFileSystemRoots();
			// If My Documents is unavailable and there are no roots, null is returned and the
			// caller leaves the dialog's file name unset.
			if (systemPaths.length > 0) 
				defaultPath = systemPaths[0];
		}

		return defaultPath;		
	}
}
